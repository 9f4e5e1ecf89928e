/**
 * Shared constant tables: two 16-entry colour palettes, three six-step arrays and an 18-entry
 * duration list, all implicitly public static final.
 */
interface GameConstants {

    // Scaled by the global screen scale
    float maxDistance = 40000.0f * Settings.screenScale;

    /**
     * Entries 9 to 15 repeat entries 1 to 7; index 8 differs from index 0.
     */
    int[] palette1 = {
            0x00FFFFEE, 0x00FCF904, 0x00046EFF, 0x00FC020E,
            0x00CA01FE, 0x00FE7E01, 0x003ADF25, 0x00CA8247,
            0x002B2B2B, 0x00FCF904, 0x00046EFF, 0x00FC020E,
            0x00CA01FE, 0x00FE7E01, 0x003ADF25, 0x00CA8247
    };

    int[] palette2 = {
            0x00FFFFEE, 0x00FC020E, 0x00FC020E, 0x00FC020E,
            0x00FC020E, 0x00FC020E, 0x00FC020E, 0x00FC020E,
            0x002B2B2B, 0x00FCF904, 0x00FCF904, 0x00FCF904,
            0x00FCF904, 0x00FCF904, 0x00FCF904, 0x00FCF904
    };

    int[] percentSteps = {55, 60, 70, 80, 90, 100};

    int[] levelPercents = {65, 72, 79, 86, 93, 100};

    int[] delays = {250, 215, 180, 145, 110, 85};

    int[] durations = {
            1000, 2000, 1000, 1000, 1000, 1000,
            1000, 1000, 2000, 1000, 1000, 0,
            26000, 9000, 11000, 10000, 54000, 0
    };

    int[] offsets = {67, 6};
    int[] angleOffsets = {0, -61};
}
