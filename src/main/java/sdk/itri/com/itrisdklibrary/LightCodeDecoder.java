package sdk.itri.com.itrisdklibrary;

import android.media.Image;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a light code from one camera frame. With the short exposure set by Camera2LCCamera, a
 * light that blinks faster than the frame rate shows as horizontal stripes (rolling shutter), so
 * only the brightness of each row counts.
 * <p>
 * Frame format: the light sends on-off keying and repeats one frame with no gap: a start mark
 * 11110, then 8 data bits, most significant first, each in Manchester form (1 is light then dark,
 * 0 is dark then light).
 */
class LightCodeDecoder {
    /** Brightest row mean minus darkest below this (of 255) means no code in the frame. */
    private static final int MIN_CONTRAST = 32;
    /**
     * Four light units in a row never occur inside Manchester data, where at most two equal units
     * follow each other, so the mark cannot be confused with data.
     */
    private static final int[] START_MARK = {1, 1, 1, 1, 0};
    private static final int DATA_BITS = 8;

    LightCodeDecoder() {
    }

    /**
     * Returns the value of the first complete frame found in plane 0 (luma) of the image, in
     * decimal, or "0" when the frame has too little contrast or holds no complete frame.
     */
    String decode(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane luma = image.getPlanes()[0];
        ByteBuffer buffer = luma.getBuffer();
        int rowStride = luma.getRowStride();
        int pixelStride = luma.getPixelStride();

        //average of each row
        double[] rows = new double[height];
        double darkest = 255;
        double brightest = 0;
        for (int y = 0; y < height; y++) {
            long sum = 0;
            for (int x = 0; x < width; x++) {
                // This absolute read leaves the buffer position alone. It covers only the first
                // width pixels of each row, so padding between width and rowStride is never
                // counted.
                sum += buffer.get(y * rowStride + x * pixelStride) & 0xFF;
            }
            rows[y] = (double) sum / width;
            darkest = Math.min(darkest, rows[y]);
            brightest = Math.max(brightest, rows[y]);
        }
        // An empty image ends here too: darkest stays 255 and brightest 0, giving -255.
        if (brightest - darkest < MIN_CONTRAST) {
            return "0";
        }

        //runs of light (1) and dark (0) rows
        double middle = (darkest + brightest) / 2;
        List<int[]> runs = new ArrayList<int[]>();
        for (int y = 0; y < height; y++) {
            int level = rows[y] > middle ? 1 : 0;
            // Each run is {level, row count}. A new run starts only when the level changes.
            if (runs.isEmpty() || runs.get(runs.size() - 1)[0] != level) {
                runs.add(new int[]{level, 0});
            }
            runs.get(runs.size() - 1)[1]++;
        }
        // The frame's edges cut the first and the last run.
        if (runs.size() < 3) {
            // With fewer than three runs, nothing is left once both ends are dropped.
            return "0";
        }
        runs = runs.subList(1, runs.size() - 1);
        // The shortest inner run is taken as one unit's height. This needs at least one
        // single-unit run to lie fully inside the frame.
        int unit = Integer.MAX_VALUE;
        for (int[] run : runs) {
            unit = Math.min(unit, run[1]);
        }
        List<Integer> units = new ArrayList<Integer>();
        for (int[] run : runs) {
            // With a 12 row unit, a 49 row run gives 4 units and a 30 row run gives 3, since
            // Math.round rounds halves up.
            for (long i = Math.round((double) run[1] / unit); i > 0; i--) {
                units.add(run[0]);
            }
        }

        // If the data after a start mark fails, for example because the frame's bottom cuts it,
        // the search goes on to the next position.
        for (int start = 0; start + START_MARK.length <= units.size(); start++) {
            if (isStartMark(units, start)) {
                int value = readData(units, start + START_MARK.length);
                if (value >= 0) {
                    return String.valueOf(value);
                }
            }
        }
        return "0";
    }

    private static boolean isStartMark(List<Integer> units, int start) {
        for (int i = 0; i < START_MARK.length; i++) {
            if (units.get(start + i) != START_MARK[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the 8 Manchester coded bits from index from on, or -1 for a pair 00 or 11 or too few
     * units.
     */
    private static int readData(List<Integer> units, int from) {
        // Eight bits need 16 units.
        if (from + 2 * DATA_BITS > units.size()) {
            return -1;
        }
        int value = 0;
        for (int i = 0; i < DATA_BITS; i++) {
            int first = units.get(from + 2 * i);
            // first is an int, so the Integer is unboxed and compared by value.
            if (first == units.get(from + 2 * i + 1)) {
                return -1;
            }
            // The first unit of each pair is the bit. For 173, the pairs 10 01 10 01 10 10 01 10
            // give 10101101.
            value = (value << 1) | first;
        }
        return value;
    }
}
