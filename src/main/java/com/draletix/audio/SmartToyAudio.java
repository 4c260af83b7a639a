/*
 * Central audio and speech controller: one static queue of sound file paths feeds a single static
 * SmartToyAudioPlayer, while background effects, library music and keyword speech recognition are
 * handed to BackgroundEffects, SmartToyMusicPlayer and SmartToySensory. Foreground clips play one
 * at a time, and a request that arrives while a clip plays or while listening is appended to the
 * queue. Each completion pops the next path or, when the queue is empty, tells the single
 * AudioFeedback delegate audioComplete. startListening blocks until initRecognizer, run on a
 * background thread by initSpeechRecogniser, marks calibration complete. pauseAllAudio snapshots
 * the queue, the current clip position and the background effects so that resumePausedAudio can
 * restart them.
 */
package com.draletix.audio;

import android.content.Context;
import android.media.MediaPlayer;

import com.google.gson.reflect.TypeToken;
import com.sensory.SmartToySensory;
import com.draletix.SmartToy;
import com.draletix.SmartToyFileManager;
import com.draletix.SmartToyObservationCenter;
import com.draletix.SmartToyUserDefaults;
import com.draletix.SmartToyVolumeControl;
import com.draletix.android.SmartToyApplication;
import com.draletix.util.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Most state is static, so every instance, including the one from sharedAudioManager, shares the
 * queue, player, music player and listening flags; only the context, delegate, completion
 * listener, recognizer and dictionary belong to each instance.
 */
public class SmartToyAudio implements SmartToyVolumeControl.VolumeChangeListener{

    private Context _context	= null;
    private AudioFeedback _delegate = null;
    private static SmartToyAudio _instance = null;
    private static boolean _setupHasRun		= false;


    public SmartToyAudio(Context context){
        _context = context;
        setup(_context);

    }

    /**
     * Lazily builds the shared instance from the application context. On first creation it also
     * gives the volume control a new MediaPlayer and, for non-embedded toys only, subscribes this
     * instance to volume changes with no indicator and starts monitoring.
     */
    public static SmartToyAudio sharedAudioManager() {
        if (_instance==null) {
            _instance = new SmartToyAudio(SmartToyApplication.getInstance().getApplicationContext());
            SmartToyVolumeControl.sharedVolumeControl().configure(new MediaPlayer());
            if (!SmartToyApplication.getInstance().isEmbeddedToy()){
                SmartToyVolumeControl.sharedVolumeControl().setVolumeChangeIndicator(SmartToyVolumeControl.VolumeChangeIndicator.NONE);
                SmartToyVolumeControl.sharedVolumeControl().addVolumeChangeListener(_instance);
                SmartToyVolumeControl.sharedVolumeControl().startVolumeMonitor();
            }
        }
        return _instance;
    }

    /**
     * Only the first call in the process clears the shared queue, because _setupHasRun is static;
     * later calls, including those from new instances, only replace the context.
     */
    public void setup(Context context) {
        _context = context;
        if (!_setupHasRun) {
            _setupHasRun = true;

            _audioQueue.clear();

        }
    }
    /**
     * Created on the first playMusic call and reused afterwards by all instances.
     */
    private static SmartToyMusicPlayer _musicPlayer = null;

    /**
     * Play Music
     *
     * play music found in phone music library, If no songs found play the sound engine sounds
     */
    public boolean playMusic()
    {
        // Stops the sound engine and any library music first, so only one music source runs at a
        // time.
        SmartToyApplication.getInstance().getSmartToyApplicationDelegate().stopSoundEnginSound();
        stopMusic();
        if (_musicPlayer == null)
            _musicPlayer = new SmartToyMusicPlayer(_context);
        // Stays true when falling back to the sound engine, so false can only come from
        // _musicPlayer.playMusic.
        boolean returnVal = true;
        if (_musicPlayer.isMusicAvailable())
        {
            _musicPlayer.shuffleSelectedSongs();
            returnVal = _musicPlayer.playMusic();
        }else{
            SmartToyApplication.getInstance().getSmartToyApplicationDelegate().playSoundEnginSound();
        }
        return returnVal;
    }

    public void stopMusic()
    {
        SmartToyApplication.getInstance().getSmartToyApplicationDelegate().stopSoundEnginSound();
        if (_musicPlayer != null)
            _musicPlayer.stopMusic();
    }

    public void pauseMusic()
    {
        if (_musicPlayer != null)
            _musicPlayer.pauseMusic();
    }

    public void resumeMusic()
    {
        // Resumes only when a music player exists and is not already playing.
        if (_musicPlayer != null && !_musicPlayer.isPlaying())
            _musicPlayer.resumeMusic();

    }

    /**
     * Audio Interface
     */

    /** Stop playing audio */
    public void stopAudio() {

        // Empties the queue, drops the player reference so the next playAudio builds a fresh
        // player, and stops background effects as well.
        if (_audioQueue != null)
            _audioQueue.clear();

        if (_audioPlayer != null) {
            _audioPlayer.stop();
            _audioPlayer = null;
        }

        BackgroundEffects.sharedInstance().stopBackgroundEffects();
    }


    /**
     * Play audio file that has been pre-selected as audio file off Bundle
     *
     * @param fileName File Name of audio file
     */
    public void playAudioFromBundle(String fileName){
        // Unlike playEffect this does not check _listening itself, but playAudio(fileUrl) still
        // queues the path while listening.
        _meteringEnabled = true;
        String fileUrl = SmartToyFileManager.getSoundPath(fileName);

        if (_audioPlayer != null && _audioPlayer.isPlaying())
            _audioQueue.add(fileUrl);
        else
            playAudio(fileUrl);

    }

    /**Play audio file that has been pre-selected as an effects audio
     *
     * @param fileName File Name of audio
     * @param packFolder Sound pack of the audio
     * @param category Version of the sound pack
     */
    public void playEffect(String fileName, String packFolder, String category){
        // The metering flag is static and read only when a clip actually starts, so a queued path
        // uses whatever value the latest play call set at the moment it is dequeued.
        _meteringEnabled = false;
        // The path is the pack/category folder plus the file name. ".mp3" is appended only when
        // that text occurs nowhere in the path, so "bark" becomes ".../bark.mp3" and "bark.mp3" is
        // left as is.
        String fileUrl =  String.format("%s/%s", SmartToyFileManager.audioPathForPack(packFolder, category), fileName);
        if (fileUrl.indexOf(".mp3") == -1)
            fileUrl = fileUrl + ".mp3";

        if ((_audioPlayer != null && _audioPlayer.isPlaying()) ||_listening)
            _audioQueue.add(fileUrl);
        else
            playAudio(fileUrl);

    }

    /** Play Background Effect Audio
     *
     * @param fileName File Name of audio
     * @param packFolder Sound pack of the audio
     * @param category Version of the sound pack
     */
    public void playBackgroundEffect(String fileName, String packFolder, String category){
        // Background effects bypass the foreground queue and the listening flag and go straight to
        // BackgroundEffects, with the same path and extension rule as playEffect.
        String fileUrl =   String.format("%s/%s", SmartToyFileManager.audioPathForPack(packFolder, category), fileName);
        if (fileUrl.indexOf(".mp3") == -1)
            fileUrl = fileUrl + ".mp3";
        BackgroundEffects.sharedInstance().playBackgroundEffectFromURL(fileUrl);

    }
    public void playBackgroundEffect(String fileName){

        // Resolves the name with getSoundPath, as playAudioFromBundle does, and adds no extension.
        String fileUrl = SmartToyFileManager.getSoundPath(fileName);
        BackgroundEffects.sharedInstance().playBackgroundEffectFromURL(fileUrl);
    }

    /** Sleep until all backgound effect has finished playing */
    public void waitForBackgroundEffectsToComplete(){
        // Polls every 100 ms and blocks the calling thread until no background effect reports
        // playing; an interrupt is only printed and the wait goes on.
        while(BackgroundEffects.sharedInstance().backgroundEffectsPlaying())
        {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /** Stop background eefect */
    public void stopBackgroundEffects(){
        BackgroundEffects.sharedInstance().stopBackgroundEffects();
    }

    /**
     * FIFO of full file paths waiting behind the current clip; index 0 plays next.
     */
    private static ArrayList<String> _audioQueue = new ArrayList<String>();

    /**
     * Play Audio
     * @param fileName File name of audio sound
     * @param packFolder Sound pack of the audio
     * @param categoryFolder Version of the sound pack
     * @return true if the audio was queued or started playing
     */
    public boolean playAudio(String fileName, String packFolder, String categoryFolder, int seekToPosition){

        boolean returnVal =false;
        _meteringEnabled = true;
        String fileUrl = String.format("%s/%s", SmartToyFileManager.audioPathForPack(packFolder, categoryFolder), fileName);
        if (fileUrl.indexOf(".mp3") == -1)
            fileUrl = fileUrl + ".mp3";

        // A missing file while another clip is playing is dropped without being queued and without
        // any callback.
        if (!SmartToyFileManager.fileExist(fileUrl)){
            // When no clip is playing, a missing file is treated as a clip that just finished. The
            // next queued file plays, or the delegate gets audioComplete, and this call returns false.
            if (_audioPlayer == null || !_audioPlayer.isPlaying())
                playerCompletionListener.onCompletion();
        }
        else if ((_audioPlayer != null && _audioPlayer.isPlaying()) || _listening){

            // While a clip plays or recognition is listening, the path waits in the queue and true
            // is reported although nothing has started yet.
            _audioQueue.add(fileUrl);
            returnVal =true;
        }else
            returnVal = playAudio(fileUrl, seekToPosition);

        return returnVal;
    }


    /**
     * Shared handler used when a file is missing or a player fails to start. It drops the player
     * reference, then starts the oldest queued path or, with an empty queue, reports
     * audioComplete. Because playAudio calls back into this for a missing file, a run of missing
     * queued files is skipped one after another until a playable file or the end of the queue.
     */
    private SmartToyAudioPlayer.onCompletionListener  playerCompletionListener = new SmartToyAudioPlayer.onCompletionListener(){

        @Override
        public void onCompletion() {
            _audioPlayer = null;
            if (_audioQueue != null && _audioQueue.size() > 0){

                try {
                    // The head is removed before playAudio runs, because a missing or failing file
                    // calls back into this listener, which would otherwise take the same path
                    // again.
                    String fileUrl = _audioQueue.get(0);
                    _audioQueue.remove(0);
                    playAudio(fileUrl);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else{

                if (_delegate != null){

                    _delegate.audioComplete();
                }

            }
        }

    };

    /**
     *
     * @param fileUrl File url of audio to be played
     */
    public boolean playAudio(String fileUrl){
        // Plays from the start of the clip.
        return playAudio(fileUrl,0);

    }
    public boolean playAudio(String fileUrl,int seekToPosition){
        boolean returnVal =false;
        // Even a direct call with a full path queues rather than interrupting a playing clip, and
        // always queues while listening.
        if ((_audioPlayer != null && _audioPlayer.isPlaying()) ||_listening){

            _audioQueue.add(fileUrl);
            returnVal =true;

        }else {

            // A paused player, present but not playing, is stopped and replaced, so its clip is
            // discarded rather than resumed.
            if (_audioPlayer != null)
                _audioPlayer.stop();



            // The completion path clears _audioPlayer and moves on to the next queued file;
            // returnVal stays false.
            if (!SmartToyFileManager.fileExist(fileUrl)){
                playerCompletionListener.onCompletion();
            }else{
                try {

                    _audioPlayer = new SmartToyAudioPlayer();
                    // Per-player completion handler with the same logic as
                    // playerCompletionListener: when this clip ends it chains to the next queued
                    // path or notifies the delegate.
                    _audioPlayer.setOnComletionListener(new SmartToyAudioPlayer.onCompletionListener() {

                        @Override
                        public void onCompletion() {
                            _audioPlayer = null;
                            if (_audioQueue != null && _audioQueue.size() > 0){

                                try {
                                    String fileUrl = _audioQueue.get(0);
                                    _audioQueue.remove(0);
                                    playAudio(fileUrl);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            else{

                                if (_delegate != null){

                                    _delegate.audioComplete();
                                }

                            }
                        }

                    });
                    // seekToPosition lets a resumed clip restart where pauseAllAudio recorded it;
                    // metering follows the static flag as it stands at this moment.
                    _audioPlayer.playAudio(fileUrl, 3.0f, false,_meteringEnabled, seekToPosition);
                } catch (Exception e) {
                    e.printStackTrace();
                    // On a start failure the new player is stopped and the completion path
                    // advances the queue, so one bad file does not stall later clips.
                    _audioPlayer.stop();
                    playerCompletionListener.onCompletion();
                    return false;
                }

                // Returns true when starting the player did not throw; playback begins in onPrepared.
                returnVal = true;
            }
        }

        return returnVal;
    }

    /** Pause the current audio */
    public void pauseAudio()
    {
        // Pauses only while playing; resumeAudio acts only on a player that exists and is not
        // playing.
        if (_audioPlayer != null && _audioPlayer.isPlaying())
            _audioPlayer.pause();
    }

    /** Resume the current audio */
    public void resumeAudio()
    {
        if (_audioPlayer != null && !_audioPlayer.isPlaying())
            _audioPlayer.resume();

    }

    /**
     * Create Audio Player From File
     *
     * @param fileUrl File url of audio to be played
     * @return audio player created
     */
    public SmartToyAudioPlayer createPlayerFromFile(String fileUrl){
        // The returned player is neither stored in _audioPlayer nor given a completion listener;
        // passing it to playAudioFromPlayer plays it through this class. For a missing file the
        // delegate gets audioComplete and null is returned.
        SmartToyAudioPlayer returnVal = null;
        if (!SmartToyFileManager.fileExist(fileUrl)){
            if (_delegate != null){

                _delegate.audioComplete();
            }
        }else{
            returnVal = SmartToyAudioPlayer.createPlayer(fileUrl, 3.0f, false);
        }
        return returnVal;
    }

    /**
     * The single foreground player; null means nothing is loaded.
     */
    private static SmartToyAudioPlayer _audioPlayer = null;
    /**
     * Volatile because the recognizer thread and the listening wait loop read and write these
     * flags across threads.
     */
    private static volatile boolean _calibrationComplete  = false;
    private static volatile boolean _listening = false;
    private static volatile boolean _timeout  = false;
    /**
     * Rolling sample list averaged by getAverageInputLevel; created on first use.
     */
    private static ArrayList<Float> _inputVolumes = null;
    /**
     * Set by each play request, read when a player starts, and saved and restored around pause and
     * resume.
     */
    private static boolean _meteringEnabled = true;

    /**
     *
     * Play Audio From Player
     * @param aPlayer Audio player to played
     *
     */
    public void playAudioFromPlayer(SmartToyAudioPlayer aPlayer){
        _meteringEnabled = true;
        // Accepted only when no foreground player exists; otherwise the call is ignored and
        // aPlayer is not played.
        if (aPlayer != null && _audioPlayer == null){
            _audioPlayer = aPlayer;
            // This listener only reports audioComplete; unlike playAudio it does not start the
            // next queued path.
            _audioPlayer.setOnComletionListener(new SmartToyAudioPlayer.onCompletionListener() {

                @Override
                public void onCompletion() {
                    _audioPlayer = null;
                    if (_delegate != null){
                        _delegate.audioComplete();
                    }
                }

            });
            try {
                _audioPlayer.play();
            } catch (Exception e) {
                e.printStackTrace();
                _audioPlayer.stop();
                _audioPlayer = null;
                if (_delegate != null){
                    _delegate.audioComplete();
                }
            }

        }
    }

    /**
     *
     * Get Audio Input Level
     * return audio input level
     **/
    public float getInputLevel() {
        return 0.0f;
    }

    /**
     *
     * Get Average Audio Input Level
     * return average of the stored input levels
     **/
    public float getAverageInputLevel(){
        if(_inputVolumes == null)
            _inputVolumes = new ArrayList<Float>();
        // Only the oldest entry is dropped per call, so with 11 samples the average covers the
        // last 10.
        if (_inputVolumes.size() > 10)
            _inputVolumes.remove(0);
        float returnVal = 0;
        // Sum divided by count; for samples 0.2, 0.4 and 0.6 the result is 0.4.
        for (int i = 0; i < _inputVolumes.size(); i++)
        {
            returnVal += _inputVolumes.get(i).floatValue();

        }
        return returnVal/_inputVolumes.size();
    }

    /**
     *
     * Get Current Audio Levels
     * return 	current levels of the current audio playing
     *
     */
    public double getAudioLevel(){

        double returnVal = 0;

        // Reports 0 when nothing is playing, and also when reading the power level throws.
        if (_audioPlayer != null && _audioPlayer.isPlaying()){

            try {

                returnVal = _audioPlayer.getPowerLevel();

            } catch (Exception e) {
            }
        }
        return returnVal;
    }

    /**
     *
     * Is the AudioManager currently playing any audio
     * return 	true if audio is playing
     */
    public boolean isAudioPlaying()
    {
        if (_audioPlayer != null && _audioPlayer.isPlaying())
            return true;
        else
            return false;
    }

    /**
     *
     * Register as Event Listener
     * aListener 	AudioFeedback register for events
     */
    public void registerForEvents(AudioFeedback aListener)
    {
        // Only one delegate is held; registering replaces any previous one, as setDelegate does.
        _delegate = aListener;
    }

    /**
     *
     * Un-Register as Event Listener
     * aListener 	AudioFeedback Un-Register as Listener
     */
    public void unregisterForEvents(AudioFeedback aListener)
    {
        // Clears the delegate only if it is the listener passed.
        if (_delegate == aListener)
            _delegate = null;
    }

    /**
     * Enum for the different audio engine status conditions
     */
    public enum SoundEngineStatus {

        /** Audio engine uninitialised */
        kGSUninitialised,
        /** Audio engine currently initialising */
        kGSAudioManagerInitialising,
        /** Audio engine initialised */
        kGSAudioManagerInitilised,
        /** Audio engine loading sounds */
        kGSLoadingSounds,
        /** Audio engine ready to use */
        kGSOkay,
        /** Audio engine has reached s failed state */
        kGSFailed
    };

    /**
     * Enum for the different recording states
     */
    public enum Status {

        /** Recorder is not ready */
        NOTREADY,
        /** Recorder is ready to start recording */
        READY,
        /** Recorder is recording */
        RECORDING,
        /** Recorder has recorded but is saving */
        FINISHING,
        /** Recording has paused */
        PAUSED
    };

	/*########################################################
	 * Speech to Text Implementation Below
	 */

    public boolean calibrationComplete() {

        return _calibrationComplete;
    }

    public void speak(String string) {

    }
    public void initSpeechRecogniser() {
        // Aborting first sets _timeout and clears _listening, so a startListening still waiting
        // gives up before initialisation reruns.
        abortListening();

        // Resetting the flag makes later startListening calls wait until the background
        // initRecognizer finishes.
        _calibrationComplete = false;
        Thread backgroundThread = new Thread(
                new Runnable()  {
                    @Override
                    public void run() {
                        initRecognizer();
                    }
                });
        backgroundThread.setPriority(Thread.MAX_PRIORITY);
        backgroundThread.start();
    }


    /**
     * Speech API Instance
     */
    private SmartToySensory _speechRecognizer = null;
    /**
     * Parsed speech dictionary loaded by loadDictionary; null means lookups return the word
     * unchanged.
     */
    private JSONObject _dictionaryApi = null;
    public void cleanup() {
        // Both fields are static, so every instance loses the queue and the player reference;
        // stopAudio, the completion handlers and pauseAllAudio check _audioQueue for null.
        _audioQueue = null;
        _audioPlayer = null;
    }
    public void setDelegate(AudioFeedback aDelegate){
        _delegate = aDelegate;
    }
    public void initRecognizer()
    {
        try
        {
            // Created once per instance; later calls reuse it.
            if (_speechRecognizer == null){
                _speechRecognizer = new SmartToySensory();
                _speechRecognizer.initRecognizer();
            }

            // Set even when the recognizer already existed. If initialisation throws, it stays
            // false and startListening keeps waiting until aborted or stopped.
            _calibrationComplete = true;

        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
    /**
     * Reads the stored dictionary string, typed through a Gson TypeToken for String, and parses it
     * as JSON only when nothing is loaded yet. Any failure leaves it null, so a later call tries
     * again.
     */
    public void loadDictionary(){

        if (_dictionaryApi == null){
            try {
                Type typeListStorySelection = new TypeToken<String>() {}.getType();
                String dictionary = (String)SmartToyUserDefaults.getObjectValueForType("Speech_Dictionary", typeListStorySelection);
                _dictionaryApi = new  JSONObject(dictionary);
            } catch (Exception e) {
                _dictionaryApi = null;
                e.printStackTrace();
            }
        }
    }

    /**
     * Blocks the calling thread until the recognizer starts or the wait is cancelled, and is
     * ignored while already listening. While _listening is true, play requests are queued instead
     * of played.
     */
    public void startListening(ArrayList<String> keywordsArray)
    {
        try {

            if (!_listening)
            {
                _listening = true;
                _timeout = false;
                // abortListening cancels a pending start by setting _timeout, and stopListening
                // cancels it by clearing _listening.
                while(_listening && !_calibrationComplete && !_timeout)
                {
                    // Logged at error level on every 50 ms round of waiting.
                    Log.e("waiting for listen timeout");
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

                // Recognition starts only if neither abortListening nor stopListening ran during
                // the wait; the delegate then gets recognitionStarted.
                if (!_timeout && _listening)
                {
                    _listening = true;
                    if (_listening)
                    {
                        Log.e("Listening keywords = " + keywordsArray);
                        _speechRecognizer.startListening(keywordsArray);
                        if (_delegate != null)
                            _delegate.recognitionStarted();
                    }

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends recognitionStopped even when nothing was listening.
     */
    public void abortListening() {
        _timeout = true;
        try {
            if(null!=_speechRecognizer)
                _speechRecognizer.stopListening();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (_delegate != null)
            _delegate.recognitionStopped();
        _listening = false;
    }

    /**
     * Unlike abortListening this leaves _timeout untouched. Clearing _listening lets later play
     * calls start at once; clips already queued are not started here.
     */
    public void stopListening() {

        try {
            if(null!=_speechRecognizer)
                _speechRecognizer.stopListening();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (_delegate != null)
            _delegate.recognitionStopped();
        _listening = false;
    }
    /**
     * speechDetected is sent for every result. Only while listening is the first match passed on
     * as the final hypothesis with level 100, so matchesArray must then hold at least one entry.
     * The listening flag is not cleared here.
     */
    public void handleResults(ArrayList<String> matchesArray) {
        if (_delegate != null){
            _delegate.speechDetected();
        }
        if (_listening)
        {
            if (_delegate != null)
                _delegate.processFinalHypothesis(matchesArray.get(0), 100);
        }

    }


    /**
     * The dictionary maps a word to an object keyed by language, whose value is a comma-separated
     * list of alternatives. If "hello" has " hi, hey" for the current language, the result is
     * ["hi","hey","hello"]; with "Hello, hi" it is ["Hello","hi"], since the word is already
     * present.
     */
    public String[] speechDictionaryLookup(String string) {

        ArrayList<String> returnVal = new ArrayList<String>();
        if (_dictionaryApi != null){
            try {
                // A word missing from the dictionary, or with no string for the current language,
                // throws and falls into the catch, which yields just the word.
                JSONObject value = (JSONObject) _dictionaryApi.get(string);
                String langString = (String) value.get(SmartToy.getLanguage());
                String[] array  = langString.split(",");
                boolean stringIsPresent = false;
                for (int i = 0; i < array.length; i++)
                {
                    String trimmedString = array[i].trim();
                    returnVal.add(trimmedString);
                    // The indices of returnVal and array match because returnVal starts empty, so
                    // get(i) is the trimmed entry just added; the comparison ignores case.
                    if (returnVal.get(i).equalsIgnoreCase(string))
                        stringIsPresent = true;
                }
                if (!stringIsPresent)
                    returnVal.add(string);

            } catch (Exception e) {
                e.printStackTrace();
                returnVal.add(string);
            }
        }
        else
            returnVal.add(string);


        return returnVal.toArray(new String[returnVal.size()]);
    }

    /*########################################################
     * PAUSE AND RESUME AUDIO
     */

    /** The audio queued up */
    static ArrayList<String> _pausedAudio = null;
    /**
     * Position of the first snapshot entry, taken from currentTime and used as the seek position
     * on resume; 0 when nothing was playing.
     */
    static int _pausedAudioProgress = 0;

    /** The background audio queued up */
    static ArrayList<String> _pausedBackgroundAudio = null;
    /**
     * Parallel to _pausedBackgroundAudio: entry i is the position of effect i.
     */
    static ArrayList<Integer> _pausedBackgroundAudioProgress = null;
    /**
     * Metering flag saved with the snapshot and restored before the first clip replays.
     */
    static boolean _meteringEnabledWhenPaused = false;


    /** Pause all audio including the queue and background effects */
    public void pauseAllAudio() {
        // Any older snapshot is discarded, so only the latest pause can be resumed.
        if (_pausedAudio != null){
            _pausedAudio.removeAll(_pausedAudio);
            _pausedAudio = null;
        }

        if (_audioQueue != null)
            _pausedAudio = new ArrayList<String>(_audioQueue);
        else _pausedAudio = new ArrayList<String>();

        // Only a clip that is actually playing is saved, at the front. With clip a at 4200 and
        // queue [b, c], the snapshot is [a, b, c] with progress 4200; a paused clip is lost when
        // stopAudio runs below.
        if (_audioPlayer != null && _audioPlayer.isPlaying()) {
            _pausedAudio.add(0, _audioPlayer.url());
            _pausedAudioProgress = _audioPlayer.currentTime();
        }else _pausedAudioProgress = 0;
        _meteringEnabledWhenPaused = _meteringEnabled ;
        if (_pausedBackgroundAudio != null){
            _pausedBackgroundAudio.removeAll(_pausedBackgroundAudio);
            _pausedBackgroundAudio = null;
        }
        if (_pausedBackgroundAudioProgress != null){
            _pausedBackgroundAudioProgress.removeAll(_pausedBackgroundAudioProgress);
            _pausedBackgroundAudioProgress = null;
        }

        _pausedBackgroundAudio = BackgroundEffects.sharedInstance().getURLsArray();
        _pausedBackgroundAudioProgress = BackgroundEffects.sharedInstance().getCurrentTimesArray();
        // Runs only after the snapshot is taken, since stopAudio clears the queue and drops the
        // player.
        stopAudio();

    }

    /** Clear the audio currently paused */
    public void clearPausedAudio() {
        _pausedAudio = null;
        _pausedAudioProgress = 0;
        _pausedBackgroundAudio = null;
        _pausedBackgroundAudioProgress = null;
    }


    /** Resume the paused audio */
    public void resumePausedAudio() {
        // Clears whatever is playing now, so the snapshot restarts on an empty queue.
        stopAudio();
        try {
            if (_pausedAudio != null && _pausedAudio.size() > 0 && _pausedAudio.get(0) != null) {
                int itemCount = _pausedAudio.size();
                _meteringEnabled = _meteringEnabledWhenPaused;
                // The head starts first and the rest, appended afterwards, wait behind it in their
                // original order; while listening the head is queued too, which keeps the same
                // order.
                playAudio(_pausedAudio.get(0), _pausedAudioProgress);
                for (int i = 1; i < itemCount; i++){
                    if (_pausedAudio != null && _pausedAudio.get(i) != null)
                        _audioQueue.add(_pausedAudio.get(i));

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (_pausedBackgroundAudio != null && _pausedBackgroundAudio.size() > 0 && _pausedBackgroundAudioProgress != null){
            for (int i = 0; i < _pausedBackgroundAudio.size(); i++){
                // Each effect restarts at its own saved position, using the same index in both
                // lists.
                BackgroundEffects.sharedInstance().playBackgroundEffectFromURL(_pausedBackgroundAudio.get(i), _pausedBackgroundAudioProgress.get(i).intValue());
            }

        }

        // The snapshot is used only once; a second resume only stops audio.
        clearPausedAudio();
    }

    /** Return the current audio position in playback */
    public int currentAudioPosition(){
        int value = 0;
        // Also 0 while paused.
        if (_audioPlayer != null && _audioPlayer.isPlaying()){
            value = _audioPlayer.currentTime();
        }
        return value;
    }
    /**
     * Seeks only while playing; ignored when paused or idle.
     */
    public void setCurrentAudioPosition(int value){
        if (_audioPlayer != null && _audioPlayer.isPlaying()){
            _audioPlayer.seekTo(value);
        }
    }

    @Override
    public void volumeChanged(float volume) {
        // Posts "VolumeLevelChanged" with the volume boxed as a Float; events arrive only for
        // non-embedded toys, where sharedAudioManager registered this instance.
        SmartToyObservationCenter.getInstance().notifyObservers("VolumeLevelChanged", Float.valueOf(volume));
    }
    /**
     * Callbacks for the single delegate: audioComplete fires when the queue runs dry, a player
     * from playAudioFromPlayer ends, or createPlayerFromFile finds no file. recognitionStarted and
     * recognitionStopped bracket listening, and handleResults sends speechDetected and
     * processFinalHypothesis.
     */
    public interface AudioFeedback {
        void processLiveHypothesis(String hypothesis,int level);
        void processFinalHypothesis(String hypothesis,int level);
        void audioComplete();
        void recognitionStarted();
        void recognitionStopped();
        void speechDetected();
    }
    public void finishBackgroundEffects() {
        BackgroundEffects.sharedInstance().finishBackgroundEffects();
    }
}
