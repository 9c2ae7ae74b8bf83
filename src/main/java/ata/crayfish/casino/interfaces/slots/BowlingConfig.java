/*
 * Groups the names a bowling bonus game uses: animations for the character, pins and ball, audio
 * events and parameters, the start and end modal, and tile counts.
 */
package ata.crayfish.casino.interfaces.slots;

public interface BowlingConfig {
	
	public interface Character {
		String getIdleAnimation();
		
		String getSwingAnimation();
	}

	public interface Pin {
		String getIdleAnimation();
		
		String getHitAnimation();
		
		String getPrizeFont();
	}
	
	public interface Ball {
		String getIdleAnimation();
		
		String getHitAnimation();

		String getFinishAnimation();
		
		String getSelectedAnimation();
		
		String getRollAnimation();
	}
	
	public interface AudioConfig {
		String getMusic();
		
		String getRevealRamp();
		
		String getWinLoseParameter();
		
		String getRampParameter();
		
		String getSelect();
		
		String getSwing();
	}
	
	Character getCharacter();
			
	Pin getPinConfig();
	
	Ball getBallConfig();
	
	/**
	 * Reuses the modal type from BaseBonusGameConfig, though this interface does not extend it.
	 */
	BaseBonusGameConfig.BonusGameModal getModal();
	
	int getMaxNumTiles();

	AudioConfig getAudio();

	int getNumBackgroundTiles();
}
