/*
 * Wraps the cocos2d SoundEngine in a lazily created shared instance that sets both volumes to
 * full, then forwards play, pause, resume, stop and mute calls to the engine. Playback methods
 * take a resource ID and use the director's current activity as the context.
 */
package com.zalvivo.common;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.sound.SoundEngine;

public class SoundManager {
    public static SoundManager _sharedSound = null;

    /**
     * Builds the instance on the first call and returns that same object afterwards.
     */
    public static SoundManager sharedSoundManager(){
        if(_sharedSound == null){
            _sharedSound = new SoundManager();
        }

        return _sharedSound;
    }


    SoundEngine soundEngine = SoundEngine.sharedEngine();
    public SoundManager(){
        // Set the default value of them
        soundEngine.setSoundVolume( 1.0f);
        soundEngine.setEffectsVolume(1.0f);

        loadData();
    }


    void loadData(){
    }

    public void releaseData(){
        soundEngine.realesAllSounds();
    }

    public void playEffect(int nID){
        soundEngine.playEffect(CCDirector.sharedDirector().getActivity(), nID);
    }

    public void playMusic(int nID){
        // The true flag makes the engine loop the track, which playEffect does not ask for.
        soundEngine.playSound(CCDirector.sharedDirector().getActivity(), nID,
                true);
    }

    public void stopBackgroundMusic(){
        soundEngine.stopSound();
    }

    public void pauseBackgroundMusic(){
        soundEngine.pauseSound();
    }


    public void resumeBackgroundMusic(){
        soundEngine.resumeSound();
    }    

    public void setMute( boolean bMute){
        if(bMute){
            soundEngine.mute();
        }else{
            soundEngine.unmute();
        }
    }

    public void isMute(){
        soundEngine.isMute();
    }

    
}
