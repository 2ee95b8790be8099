/*
 * Turns microphone loudness into a color and, if a client wants it, a 128-byte spectrum. onCreate
 * starts an AudioMonitor, a ColorCycler, an 8-second reset timer and a foreground notification.
 * Each level the monitor posts on the main thread is clamped, rescaled against the extremes seen
 * since the last reset, and used to scale the cycler's current color. When a SpectrumListener is
 * set, the same frame is transformed, and the listener receives the color, the level and the
 * spectrum. onUnbind stops and drops every component.
 */
package com.welrerio.wifi.Record;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.welrerio.wifi.ActivityTabBase;
import com.welrerio.wifi.ActivityTabForBulb;
import com.welrerio.wifi.ActivityTabForRGB;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.DrawableRes;
import com.welrerio.wifi.StringIds;

import java.util.Timer;
import java.util.TimerTask;

import math.Complex;

import app.util.ColorUtils;
import app.util.MathUtil;

import app.user.Logger2;

public class RecordService extends Service {

    /**
     * Calls on this binder act on the service directly. setColors hands the caller's array itself
     * to the cycler, so later edits by the caller change the palette.
     */
    public class RecordBinder extends Binder{
        public void setSensitivity(int sensitivity) {
            RecordService.this.setSensitivity(sensitivity);
        }

        public void setColors(int[] colors){
            colorCycler.colors=colors;
        }

        public void setSpectrumListener(SpectrumListener listener) {
            RecordService.this.spectrumListener=listener;
        }
    };

    public interface SpectrumListener{
        void onSpectrum(int color, float gain,byte[] spectrum);
    }

    private RecordBinder binder;

    private ColorCycler colorCycler;

    private AudioMonitor audioMonitor;

    private SpectrumListener spectrumListener;


    // lowest / highest level seen since the last reset
    float peakHigh=1.2f;

    float peakLow=-0.3f;

    Timer timer;

    /**
     * Only the first 512 samples are copied, a power of two as fft needs. Callers must pass at
     * least 512, which the 1024 check in computeSpectrum ensures.
     */
    private double[] toDoubleArray(short[] s) {
        int n = 512;
        double[] d = new double[n];

        int i = 0;
        while (i < n) {
            d[i] = (double) s[i];
            i++;
        }
        return d;
    }

    /**
     * Returns length/2 one-sided amplitudes computed as 2·|X[i]|/N·scale. For example, a constant
     * 100 over 512 samples gives bin 0 = 2·51200/512·62 = 12400 with scale 62.
     */
    public static double[] computeMagnitudes(double[] sound, int scale) {
        int length = sound.length;
        if (length == 1) {
            return sound;
        }
        Complex[] audio = new Complex[length];
        double[] result = new double[(length / 2)];
        for (int x = 0; x < length; x++) {
            audio[x] = new Complex(sound[x], 0.0d);
        }
        Complex[] transform = fft(audio);
        for (int i = 0; i < result.length; i++) {
            result[i] = (2.0d * (Math.sqrt(Math.pow(transform[i].re(), 2.0d) + Math.pow(transform[i].im(), 2.0d)) / ((double) sound.length))) * ((double) scale);
        }
        return result;
    }

    /**
     * A recursive radix-2 transform that transforms the even and odd indices separately and
     * combines them with twiddles e^(-2πik/n). Any positive length that is not a power of two
     * eventually reaches an odd size above 1 and throws.
     */
    public static Complex[] fft(Complex[] x) {
        int n = x.length;
        if (n == 1) {
            return new Complex[]{x[0]};
        }
        if (n % 2 != 0) {
            throw new IllegalArgumentException("n is not a power of 2");
        }
        int i;
        int k = 0;
        Complex[] q = new Complex[(n / 2)];
        for (i = 0; i < n / 2; i++) {
            q[i] = x[i * 2];
        }
        Complex[] qq = fft(q);
        // q can be reused for the odd samples because fft returns a new array, so qq is
        // unaffected.
        for (i = 0; i < n / 2; i++) {
            q[i] = x[(i * 2) + 1];
        }
        Complex[] r = fft(q);
        Complex[] y = new Complex[n];
        while (k < n / 2) {
            double kth = ((double) ((k * -2) * 3.141592653589793d)) / ((double) n);
            Complex wk = new Complex(Math.cos(kth), Math.sin(kth));
            y[k] = qq[k].plus(wk.times(r[k]));
            y[(n / 2) + k] = qq[k].minus(wk.times(r[k]));
            k++;
        }
        return y;
    }

    private double maxValue(double[] array) {
        double max = 0d;
        for (int i = 0; i < array.length; i++) {
            if (array[i] > max) {
                max = array[i];
            }
        }
        return max;
    }


    private byte[] computeSpectrum(short[] samples) {
        byte[] result;
        try {
            // Frames under 1024 samples give null, which onLevel treats as no spectrum. Only 512
            // samples are transformed, which yields 256 bins.
            if (samples.length < 1024)
                return null;

            double[] copySample = toDoubleArray(samples);

            int b=62;
            double[] highFreq = computeMagnitudes(copySample, b);

            // Keeps bins 16 to 143 of the 256, which is 128 values.
            int lowFreq=16;
            int highFreqOffset=lowFreq+128;

            double[] r = new double[128];

            // damp the lower bins, then weak values
            for (int freq = lowFreq; freq < highFreqOffset; freq++) {

                // The lower bins are scaled down in steps: 16–23 by 0.2, 24–35 by 0.4 and 36–47 by
                // 0.6. Any value under 1280 is then cut to 60%, so bin 20 at 5000 becomes 1000 and
                // then 600.
                if(freq<24){
                    r[freq-lowFreq] = highFreq[freq] * 0.2;
                }else if(freq<36){

                    r[freq-lowFreq] = highFreq[freq] * 0.4;
                }else if(freq<48){
                    r[freq-lowFreq] = highFreq[freq] * 0.6;
                }else {

                    r[freq-lowFreq] =highFreq[freq];
                }

                if (r[freq-lowFreq] < 1280) {
                    r[freq-lowFreq]=  r[freq-lowFreq] * 0.6;
                }
            }

            result = new byte[128];
            double max = maxValue(r);
            int gain=128;
            // The default divisor 128 fits peaks up to 16384 into byte range, and above that the
            // divisor grows. For example, max 32000 gives gain 252, and 32000/252 ≈ 126.98 is
            // stored as 126.
            if (max > 16384) {
                gain = (int) (max / 128) + 2;
            }

            for (int i = 0; i < 128; i++) {
                double v = r[i] / gain;
                if (v > 127) {
                    result[i] = 127;
                } else if (v < -128) {
                    result[i] = -127;
                } else {
                    result[i] = (byte) v;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if(binder==null){
            binder=new RecordBinder();
        }
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger2.e("aaa","录音服务onCreate");
        audioMonitor = new AudioMonitor();
        audioMonitor.setListener(new AudioMonitor.Listener() {

            @Override
            public void onLevel(AudioMonitor src, float level,short[] samples) {
                // This check is needed because level messages already queued on the main looper
                // can still arrive after onUnbind nulls colorCycler.
                if (colorCycler == null)
                    return;

                if(level<-0.3f)level=-0.3f;

                if(level>1.2f)level=1.2f;

                if (peakHigh > level) {
                    peakHigh = level;
                }

                if (peakLow <level) {
                    peakLow = level;
                }

                // Example after a reset: level 0.2 sets both bounds to 0.2, which are equal, so
                // the level becomes 0. A next level of 0.5 raises peakLow to 0.5, and 0.5 is
                // passed to MathUtil.map with the range 0.2 to 0.5 and targets 0 and 1.
                if (peakLow > peakHigh) {
                    level = MathUtil.map(peakHigh, peakLow, 0f, 1f,  level);
                } else {
                    level = 0f;
                }

                int c = ColorUtils.scaleColor(colorCycler.getCurrentColor(),level);

                if(spectrumListener!=null){
                    byte[] spectrum = computeSpectrum(samples);
                    if(spectrum!=null){
                        spectrumListener.onSpectrum(c,level,spectrum);
                    }
                }
            }
        });

        colorCycler = new ColorCycler();
        colorCycler.startCycling();

        audioMonitor.start();


        startResetTimer();

        showForegroundNotification();
    }


    /***
     * 重新设置gain
     */
    public void setSensitivity(int sensitivity){
        // Resetting the bounds lets the range be relearned under the new gain.
        peakHigh=1.2f;
        peakLow=-0.3f;
        if(audioMonitor!=null){
            audioMonitor.setSensitivity(sensitivity);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    // resets the level range every 8 seconds
    public void startResetTimer(){
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        timer = new Timer();
        // The task runs on the Timer thread, first with no delay and then every 8 s, and it
        // rewrites the bounds that onLevel updates on the main thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                peakHigh=1.2f;
                peakLow=-0.3f;
            }
        }, 0, 8000);
    }

    public void stopResetTimer(){
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Tears down what onCreate started. Returning true asks the system to call onRebind on a
        // later bind.
        stopResetTimer();

        if(colorCycler!=null){
         colorCycler.stopCycling();
         colorCycler=null;

        }
        if(audioMonitor!=null){
          audioMonitor.stop();
          audioMonitor=null;
        }

        spectrumListener=null;
        return true;
    }

    private void showForegroundNotification() {
        //点击后跳转首页
        Intent targetIntent = new Intent(getApplicationContext(), ActivityTabBase.class);
        if (App.getInstance().statusCode == 1) {
            targetIntent = new Intent(getApplicationContext(), ActivityTabForBulb.class);
        } else if (App.getInstance().statusCode == 2) {
            targetIntent = new Intent(getApplicationContext(), ActivityTabForRGB.class);
        }

        Notification.Builder builder = new Notification.Builder(this.getApplicationContext())
                .setContentIntent(PendingIntent.getActivity(this, 0, targetIntent, PendingIntent.FLAG_IMMUTABLE))
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), DrawableRes.notificationIcon))
                .setContentTitle(App.getStringRes(StringIds.notificationTitle))
                .setSmallIcon(DrawableRes.notificationIcon)
                .setContentText(App.getStringRes(StringIds.notificationText))
                .setWhen(System.currentTimeMillis());
        // On API 26 and up the channel is registered on every call, and its id is set on the
        // already configured builder. A null NotificationManager returns before startForeground is
        // reached.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("com.welrerio.wifi.Record.channel", App.getStringRes(StringIds.recordChannelName), 4);
            channel.setDescription("");
            NotificationManager notificationManager = (NotificationManager) getSystemService(NotificationManager.class);
            if (null == notificationManager) return;
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId("com.welrerio.wifi.Record.channel");
        }
        Notification notification = builder.build();

        notification.defaults = Notification.DEFAULT_SOUND;
        startForeground(999, notification);
    }
}
