/*
 * Holds game-wide settings as public static fields: orientation flags, a content version, counts
 * of jokes, random items, guesses, stories and games, a 0.5 to 1.0 brightness range, three
 * activity IDs and two delays.
 */
package com.zalvivo.common;

public class GameInfo {
  public static boolean _lockOrientation = false;
  public static boolean _portraitMode = false;

  public static int kContentVersion = 2;

  public static int kNumJokes = 28;
  public static int kNumRandom = 6;
  public static int kNumGuess = 15;
  public static int kNumStories = 6;
  public static int kNumGames = 10;

  public static float kMinBrightness = 0.5f;
  public static float kMaxBrightness = 1.0f;

  public static int kWakeUpActivityID = 2;
  public static int kWhatDoYouWantToDoActivityID = 5;
  public static int kSleepingActivityID = 17;

  public static float kCameraDelay = 2.0f;
  public static float kCheckVolumeDelay = 1.0f;
}
