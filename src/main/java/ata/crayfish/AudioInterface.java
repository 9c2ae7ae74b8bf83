/*
 * Declares event-based audio control: instance and one-shot starts, stops, parameters, cues, plus
 * a vibration setting check.
 */
package ata.crayfish;

public interface AudioInterface {
	
	void setParameter(String eventName, String paramaterName, int value);
	
	void startEventInstance(String eventName);
	
	void startEventOneShot(String eventName);
	
	void stopEventInstance(String eventName);
	
	void triggerCue(String eventName, int cueIndex);
	
	boolean isVibrationEnabled();
}
