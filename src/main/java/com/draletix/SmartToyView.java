package com.draletix;

/**
 * The toy's face as the activity controllers drive it (implemented by the character layer).
 */
public interface SmartToyView {

	void animate(String animationType);

	void stopAnimation();

	void notifyView(String message);

	boolean silentMode();

	void silentWake();

	boolean canSetBrightness();

	float getBrightness();

	void setBrightness(float brightness);

	void setBrightness(float brightness, boolean animated);

	void showListeningIndicator();

	void hideListeningIndicator();

	void showInsertText();

	void hideInsertText();

	void checkForInterruption();

	boolean isPhysicalToy();

	boolean isTouching();

	boolean instructionsVisible();
}
