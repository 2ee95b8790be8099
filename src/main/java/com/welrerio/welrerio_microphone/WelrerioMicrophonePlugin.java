/*
 * Bridges the Android microphone to Dart. onAttachedToEngine must run first: it registers this
 * object for the incoming LedWifiMicApi calls and creates the outgoing API and the
 * MicrophoneManager that the other methods use. The manager calls back processAudioFrame and
 * processAudioVolume. The first turns PCM bytes into a 0–100 light level plus either byte-mapped
 * samples or the raw fft list; the second scales a volume. Both post their send to the main
 * thread. Activity start and stop are forwarded to Dart only while recording, and the level range
 * in _minLevel/_maxLevel is shared across frames until setSensitivityRate resets it.
 */
package com.welrerio.welrerio_microphone;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.welrerio.welrerio_microphone.plugin.Messages;
import com.welrerio.welrerio_microphone.plugin.MicrophoneInputListener;
import com.welrerio.welrerio_microphone.plugin.MicrophoneManager;

import app.util.MathUtil;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.List;

public class WelrerioMicrophonePlugin  implements FlutterPlugin, Messages.LedWifiMicApi, MicrophoneInputListener, ActivityAware, DefaultLifecycleObserver {
    /**
     * Clamp bounds for the per-frame level in processAudioFrame, applied before it is normalized
     * to 0..1.
     */
    static final float Default_MaxLevel = (float) 1.2;
    static final float Default_MinLevel   = (float) -0.3;

    private static final String TAG = "FlutterMicPlugin";
    private Activity activity;
    private Context context;
    /**
     * Set by setSensitivityRate and 0 until then, which gives rate 90 and a gain of 10^-4.5 in
     * processAudioFrame.
     */
    int sensitivityRate;
    private FlutterPlugin.FlutterPluginBinding mBinding;
    private Messages.WifiFlutterMicApi flutterMicApi;
    private MicrophoneManager microphoneManager;
    /**
     * Chooses what processAudioFrame sends: true sends the manager's fft list, false sends the
     * byte-mapped samples. Set by start and startForOriginFft.
     */
    private boolean needOriginFft = false;
    /**
     * Both handlers post to the main looper; stop and onDetachedFromEngine clear the queued posts
     * of this one, which carries frame data.
     */
    Handler handler=new Handler(Looper.getMainLooper());
    Handler handler2=new Handler(Looper.getMainLooper());
    /**
     * Starting min at the top clamp and max at the bottom clamp makes the first frame's level
     * replace both bounds; after that the range only widens until setSensitivityRate resets it.
     */
    float _minLevel=Default_MaxLevel;
    float _maxLevel=Default_MinLevel;
    
    /**
     * Dart's reply is ignored; the callback is empty.
     */
    private void sendServiceChanged(Messages.LifeState lifeState) {
        Messages.AppLifeStateMessage msg = new Messages.AppLifeStateMessage();
        msg.setLifeState(lifeState);
        flutterMicApi.onAppLifeChanged(msg, result -> {

        });
    }

    private void sendStateChange(Messages.PlayerState state) {
        Messages.PlayerStateMessage msg = new Messages.PlayerStateMessage();
        msg.setMicState(state);
        flutterMicApi.onMicStateChanged(msg, result -> {

        });
    }

    /**
     * A running recording is stopped before restarting, and Dart is told the state is start before
     * recording begins.
     */
    private void startRecord() {
        if (microphoneManager.isRunning()) {
            microphoneManager.stopRecording();
        }
        sendStateChange(Messages.PlayerState.start);
        microphoneManager.startRecording();
    }


    /**
     * Decodes little-endian 16-bit PCM: bytes {0x34, 0x12} give 0x1234 (4660), and {0x00, 0x80}
     * give -32768 after the cast to short.
     */
    private short[] toShorts(byte[] bytes) {
        short[] out = new short[bytes.length / 2]; // will drop last byte if odd number
        for (int i = 0; i < out.length; i++) {
            //最低字节
            byte x=bytes[i*2];
            int a = x & 0xff;
            //最高字节
            byte y=bytes[(i*2)+1];
            int b = y & 0xff;
            //最高字节 <<8 | 最低字节
            out[i]= (short) ((b<<8)|a);
        }
        return out;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // The observer is added only when the activity is a LifecycleOwner, so onStart and onStop
        // fire only in that case.
        activity=binding.getActivity();
        if(activity instanceof LifecycleOwner){
            ((LifecycleOwner) activity).getLifecycle().addObserver(this);//在OnAttach的时候注册观察者
        }
    }


    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        mBinding = binding;
        flutterMicApi = new Messages.WifiFlutterMicApi(binding.getBinaryMessenger());
        // Registers this object as the handler for all five incoming Dart methods.
        Messages.LedWifiMicApi.setup(binding.getBinaryMessenger(), this);

        context = binding.getApplicationContext();
        microphoneManager=new MicrophoneManager(this.context, this);
    }



    @Override
    public void onDetachedFromActivity() {
        if(activity instanceof LifecycleOwner){
            ((LifecycleOwner) activity).getLifecycle().removeObserver(this);
        }
    }
    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Drops queued frame posts so none reach Dart after detaching.
        handler.removeCallbacksAndMessages(null);
        microphoneManager.stopRecording();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        // Lifecycle changes are reported only while the microphone is recording.
        if(microphoneManager.isRunning()) {
            sendServiceChanged(Messages.LifeState.start);
        }
    }
    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        if(microphoneManager.isRunning()) {
            sendServiceChanged(Messages.LifeState.stop);
        }
    }

    @Override
    public void processAudioFrame(byte[] data,List<Object> fft) {
        short[] shortdata = toShorts(data);

        // Sum of squares for the RMS; each int product fits, since 32768^2 = 1,073,741,824 is
        // below 2^31-1.
        double sum = 0;
        // One byte per sample: -32768 maps to 0, 0 maps to 127 (127.5 truncated), and 32767 maps
        // to 255, stored as the byte -1 with the same bit pattern.
        byte[]tmp=new byte[shortdata.length];
        for (int i = 0; i < shortdata.length; i++) {
            sum += shortdata[i] * shortdata[i];

            // map each sample to 0..255
            tmp[i]=(byte)(((short)shortdata[i] + 32768) / 65535.0f * 255);
        }
        // convert the RMS amplitude to a decibel-based level
        int rate= 90-sensitivityRate;
        // Sensitivity gain: sensitivityRate 90 gives rate 0 and a factor of 1; sensitivityRate 70
        // gives rate 20 and a factor of 0.1.
        double firstVal2 = Math.pow(10, -rate/20.0);
        double SSS=Math.sqrt(sum / shortdata.length);
        // Example with factor 1 and RMS 1000: 2500/10^4.5 ≈ 0.0791, times 1000 ≈ 79.06, log10 ≈
        // 1.898, so L ≈ 47.96 and currentL ≈ 0.80. A silent frame gives log10(0) = -Infinity,
        // which is clamped to -0.3. An empty frame gives 0/0 = NaN, which passes every comparison
        // below unchanged.
        double lgCurrent=Math.log10(2500.0 / Math.pow(10.0, 4.5) * firstVal2 * SSS);
        double L=lgCurrent * 20 + 10;
        float currentL=(float)(L/60);

        if (currentL<Default_MinLevel){
            currentL=Default_MinLevel;
        }else if (currentL>Default_MaxLevel){
            currentL=Default_MaxLevel;
        }

        // track the observed range and normalize the level within it
        if (_minLevel> currentL) {
            _minLevel = currentL;
        }
        if (_maxLevel< currentL) {
            _maxLevel = currentL;
        }
        // Rescales within the observed range; on the first frame after a reset, min and max are
        // equal.
        float level = MathUtil.map(_minLevel, _maxLevel, 0, 1, currentL);
        // The light value is 0..100 while the level stays within 0..1.
        int light = Math.round(level* 100);
        // The send runs on the main thread; tmp, fft and light are captured for the posted task.
        handler.post(() -> {
            if (needOriginFft) {
                Messages.MicIOSData msg = new Messages.MicIOSData();
                msg.setFft(fft);
                msg.setLight((long)light);
                flutterMicApi.onMicFftDataUpdate(msg, result -> {});
            } else {
                Messages.MicData msg = new Messages.MicData();
                msg.setFft(tmp);
                msg.setLight((long)light);
                flutterMicApi.onMicDataUpdate(msg, result -> {});
            }
        });
    }

    @Override
    public void processAudioVolume(double volume, List<Object> fft, double threshold) {
        // A volume of 0.37 gives light 37; threshold and fft are forwarded as received.
        handler2.post(() -> {
            long light=Math.round(volume*100);
            Messages.MicFluxData msg = new Messages.MicFluxData();
            msg.setLight(light);
            msg.setThreshold(threshold);
            msg.setFft(fft);
            flutterMicApi.onMicFluxDataUpdate(msg, result -> {});
        });
    }

    @Override
    public void setFtt(Messages.MicFFT msg) {
        // Both getters are unboxed, so a null field throws NullPointerException, which the setFtt
        // channel handler returns to Dart as an error.
        needOriginFft = msg.getEnableFft();
        microphoneManager.setFFTCount(msg.getFftCount().intValue());
    }

    @Override
    public void setSensitivityRate(Messages.SensitivityRate msg) {
        // Resets the observed range so normalization restarts from the next frame.
        _minLevel=Default_MaxLevel;
        _maxLevel=Default_MinLevel;
        Object value =msg.getValue();
        // The value is a Long and is parsed from its text into an int; a null value throws
        // NullPointerException and is returned to Dart as an error.
        sensitivityRate=Integer.parseInt(value.toString());
        if(microphoneManager!=null){
            // Example: 50 becomes 0.5. The null check covers calls made before onAttachedToEngine.
            microphoneManager.setSensitivity(sensitivityRate/100.0);
        }
    }

    @Override
    public void start() {
        needOriginFft = false;
        startRecord();
    }

    @Override
    public void startForOriginFft() {
        needOriginFft = true;
        startRecord();
    }

    @Override
    public void stop() {
        // Dart first gets the stop state, then recording stops and queued frame posts are dropped.
        // A final MicData with no samples and light 0 is then sent so the Dart side ends on a zero
        // level.
        sendStateChange(Messages.PlayerState.stop);
        microphoneManager.stopRecording();
        handler.removeCallbacksAndMessages(null);
        Messages.MicData msg = new Messages.MicData();
        msg.setFft(new byte[0]);
        msg.setLight((long)0);
        flutterMicApi.onMicDataUpdate(msg, result -> {});
    }


}
