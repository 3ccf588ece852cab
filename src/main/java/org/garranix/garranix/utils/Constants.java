package org.garranix.garranix.utils;

public class Constants {
    public static String GAME_NAME1 = "tekken8.z01"; // name of the game file
    public static String GAME_NAME2 = "tekken8.z02";
    public static String GAME_NAME3 = "tekken8.zip";

    public static String BASE_URL = "https://downloads.example/wp-json/v2/androidapp/";
    public static String app_id = "YOUR_APP_ID";

    public static boolean isTest = false;
    /**
     * This file sits inside DOWNLOAD_PATH and carries the GAME_NAME3 file name, so all three must
     * stay in step.
     */
    public static String EXTRACTION_PATH = "/storage/emulated/0/Android/data/com.bandainamcoent.tekken8/files/downloads/tekken8.zip"; // path when downloading is completed and unzipping is in progress
    /**
     * This is the parent folder of both PATH and DOWNLOAD_PATH.
     */
    public static String DESTINATION_PATH = "/storage/emulated/0/Android/data/com.bandainamcoent.tekken8/files/"; // path where the extraction will finish
    public static String PATH = "/storage/emulated/0/Android/data/com.bandainamcoent.tekken8/files/Tekken8.iso"; // complete game file in .iso format
    public static String DOWNLOAD_PATH = "/storage/emulated/0/Android/data/com.bandainamcoent.tekken8/files/downloads/"; // path where download will take place
    public static String GAME_URL1 = "https://downloads.example/tekken8/tekken8.z01.zip"; // link of game part 1
    public static String GAME_URL2 = "https://downloads.example/tekken8/tekken8.z02.zip"; // link of game part 2
    public static String GAME_URL3 = "https://downloads.example/tekken8/tekken8.zip"; // link if not split
    /**
     * Three matches the three GAME_NAME and GAME_URL pairs, so this count should change with them.
     */
    public static int NUMBER_OF_PARTS =3; // number of parts into which the game is split
    public static boolean bannerShowing = false;
    // Ad placement IDs
    public static String interstitialPlacementID = "Rewarded_Android";
    public static String bannerPlacementID = "Banner_splash";
}
