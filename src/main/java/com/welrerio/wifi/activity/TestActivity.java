/*
 * Exercises the MQTT link by hand. onCreate configures a client, registers it with the shared
 * StandardConnectManager and attaches this activity as an observer. The send button publishes a
 * fixed JSON request to a fixed topic. update then gets connection and message events. On the
 * first connect it subscribes to that same topic, and every received message is shown as a toast.
 */
package com.welrerio.wifi.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.core.StandardConnectManager;
import app.logging.ErrorLogger;
import app.mqtt.message.MqttMessage;
import app.mqtt2.MqttClientBuilder;
import app.mqtt3.ConnectFlag;
import app.mqtt3.DisconnectEvent;
import app.mqtt3.FailureEvent;
import app.mqtt3.SubscribeEvent;
import app.mqtt3.UnsubscribeEvent;
import app.user.AppSettings;

import com.welrerio.wifi.COMM.mqtt.ReceiveMessage;
import com.welrerio.wifi.LayoutIds;
import com.welrerio.wifi.ViewIds;

import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

public class TestActivity extends AppCompatActivity implements Observer{
    /**
     * The shared manager from getInstance, used both to publish and to subscribe.
     */
    private StandardConnectManager mqttClient;
    private Button buttonOne;
    private Button buttonTwo;
    private Button buttonFour;
    private Button sendButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_test);

        buttonOne = (Button)findViewById(ViewIds.button_one);
        buttonTwo = (Button)findViewById(ViewIds.button_two);
        sendButton = (Button)findViewById(ViewIds.send_button);
        buttonFour = (Button)findViewById(ViewIds.button_four);
        try {
            this.mqttClient = StandardConnectManager.getInstance();
            // A random client id makes each launch a distinct client. A clean session asks the
            // broker to keep no state from earlier sessions. The broker host is a setting, this
            // machine unless set.
            MqttClientBuilder.Builder builder = MqttClientBuilder.newBuilder().setHost(AppSettings.getInstance().getString("MQTT_TEST_HOST", "192.168.0.112"))
                    .setPort(1883)
                    .setUserName("userName")
                    .setPassword("password")
                    .setClientId(UUID.randomUUID().toString())
                    .setCleanSession(true);


            // Registers the connection settings and then attaches this activity, so later
            // connection and message events reach update.
            this.mqttClient.listen()
                    .register(builder)
                    .attachObservers(this);

            // The click listener is set inside the outer try, so a failure in the earlier setup
            // leaves the send button without one.
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{

                        // Publishes to the topic with at-least-once delivery, so the broker may
                        // deliver the message more than once. The outcome only reaches the
                        // callback below, which logs it.
                        mqttClient.getConnectTag().publish(new MqttMessage("81b386d1-f600-11e9-99dd-0c9d9265d677", QoS.AT_LEAST_ONCE),
                                "{\n" +
                                        "    \"type\":\"request\",\n" +
                                        "    \"body\":{\n" +
                                        "        \"uniID\":\"81b386d1-f600-11e9-99dd-0c9d9265d677\",\n" +
                                        "        \"userID\":\"tester@mail.example\",\n" +
                                        "        \"hexData\":\"818a8b96\",\n" +
                                        "        \"macAddress\":\"600194B375A6\",\n" +
                                        "        \"responseCount\":14\n" +
                                        "    }\n" +
                                        "}",new Callback<Void>() {
                                    @Override
                                    public void onSuccess(Void value) {
                                        ErrorLogger.info(TestActivity.class,"Succeed.");

                                    }

                                    @Override
                                    public void onFailure(Throwable e) {
                                        ErrorLogger.info(TestActivity.class,"onFailure.");
                                    }
                                });
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }

                }
            });

        } catch (Exception e) {
            // Setup failures are logged, and the screen stays open without a working send button.
            ErrorLogger.error(TestActivity.class, e);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        if(arg instanceof ConnectFlag){
            Log.i("TestActivity","Connection");
            // The subscription happens only on the first connect, and a reconnect only logs.
            if(((ConnectFlag)arg).getFirstConnect()){
                // Subscribes to the same topic the send button publishes to, at the same QoS.
                mqttClient.getConnectTag().subscribe(new Topic[]{new Topic(
                        "81b386d1-f600-11e9-99dd-0c9d9265d677",
                        QoS.AT_LEAST_ONCE
                )});
            }
            else
                Log.i("TestActivity","reconnect");
        }
        else if(arg instanceof SubscribeEvent){
            Log.i("TestActivity","Subscribe");
        }
        else if(arg instanceof UnsubscribeEvent){
            Log.i("TestActivity","UnSubscribe");
        }
        else if(arg instanceof ReceiveMessage){
            Log.i("TestActivity","ReceiveMessage");
            // Shows the received message's text form briefly on screen.
            Toast.makeText(this,((ReceiveMessage)arg).toString(),Toast.LENGTH_SHORT).show();
        }
        else if(arg instanceof DisconnectEvent){
            Log.i("TestActivity","disconnect");
        }
        else if(arg instanceof FailureEvent){
            Log.i("TestActivity","Failure");
        }
    }
}
