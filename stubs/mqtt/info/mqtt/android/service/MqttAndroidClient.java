// Reemplazo de info.mqtt.android.service.MqttAndroidClient, de una biblioteca que ningún registro
// sirve aquí: solo los miembros que usa EstadoActivity. El trabajo lo hace MqttAsyncClient de Paho;
// callbacks y listeners se llaman en el hilo principal, como en el cliente de Android.
package info.mqtt.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttAndroidClient {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final MqttAsyncClient mCliente;

    /**
     * The context and ack are ignored here, and Paho's MqttAsyncClient connects directly with
     * in-memory persistence. The library's MqttAndroidClient uses the context to bind to its
     * MqttService, which does the network work in an Android service.
     */
    public MqttAndroidClient(Context context, String serverURI, String clientId, Ack ack) {
        try {
            mCliente = new MqttAsyncClient(serverURI, clientId, new MemoryPersistence());
        } catch (MqttException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setCallback(final MqttCallbackExtended callback) {
        mCliente.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                mHandler.post(() -> callback.connectComplete(reconnect, serverURI));
            }

            @Override
            public void connectionLost(Throwable cause) {
                mHandler.post(() -> callback.connectionLost(cause));
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                mHandler.post(() -> {
                    try {
                        callback.messageArrived(topic, message);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                mHandler.post(() -> callback.deliveryComplete(token));
            }
        });
    }

    public void connect(MqttConnectOptions options, Object userContext, IMqttActionListener callback) {
        try {
            mCliente.connect(options, userContext, enHiloPrincipal(callback));
        } catch (MqttException e) {
            mHandler.post(() -> callback.onFailure(null, e));
        }
    }

    public void subscribe(String topic, int qos, Object userContext, IMqttActionListener callback) {
        try {
            mCliente.subscribe(topic, qos, userContext, enHiloPrincipal(callback));
        } catch (MqttException e) {
            mHandler.post(() -> callback.onFailure(null, e));
        }
    }

    public boolean isConnected() {
        return mCliente.isConnected();
    }

    public IMqttToken disconnect() throws MqttException {
        return mCliente.disconnect();
    }

    public void setBufferOpts(DisconnectedBufferOptions bufferOpts) {
        mCliente.setBufferOpts(bufferOpts);
    }

    private IMqttActionListener enHiloPrincipal(final IMqttActionListener callback) {
        return new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                mHandler.post(() -> callback.onSuccess(asyncActionToken));
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                mHandler.post(() -> callback.onFailure(asyncActionToken, exception));
            }
        };
    }
}
