/*
 * Shows and controls the state of one remote alarm device: four toggle buttons (alarm, panic,
 * suspicious, light) and two indicators (battery, wifi). State comes from two sources: an HTTP
 * POST to estadoRemoto on resume or refresh, and MQTT messages pushed on the device's topic. Both
 * write into the shared mEquipo model, and mostrarEstado then redraws the images. A tap sends a
 * command by HTTP POST to comandoRemoto, and the progress view stays up until an MQTT message
 * arrives or a 15-second timer reloads the state. The visibility of the progress view doubles as a
 * busy flag, and clearing mEquipo on leaving makes the scheduled retries in mqttCheck and
 * mostrarEstado do nothing.
 */
package com.quarovio.communitywebalarm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import info.mqtt.android.service.Ack;
import info.mqtt.android.service.MqttAndroidClient;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

public class EstadoActivity extends AppCompatActivity {

    /**
     * Reference to the running state load. It is set in cargarEstado and cleared in onPostExecute
     * and onCancelled, and is not read to block a second load.
     */
    private CargarEstadoTask mCargarTask = null;
    /**
     * Reference to the running command request, cleared the same way when it finishes or is
     * cancelled.
     */
    private EjecutarComandoTask mExecuteTask = null;

    /**
     * Device id from the intent; sent in every HTTP body and parsed as an int for mEquipo.
     */
    private String idequipo;
    /**
     * Session token placed in the JSON body of both HTTP requests.
     */
    private String mToken;
    private String nombreEquipo;
    /**
     * User id; used in the MQTT client id and sent as generadoID so MQTT error broadcasts can be
     * matched to this user.
     */
    private String idusuario;
    /**
     * Chip id that forms the MQTT topic /AppAlarmas/<chipID>.
     */
    private String chipID;
    /**
     * Host name used for both the HTTP endpoints and the MQTT broker on port 1883.
     */
    private String mServidor;

    /**
     * Shared state model written by the HTTP load and by MQTT messages, and read by the click
     * handlers and mostrarEstado; set to null when the screen is left.
     */
    private Equipo mEquipo;

    /**
     * While this view is VISIBLE, new commands and manual refreshes are ignored.
     */
    private View mProgressView;

    /**
     * Each image's tag holds the boolean state it currently shows, so images are swapped only on
     * change.
     */
    private ImageButton mAlarmaView;
    private ImageButton mPanicView;
    private ImageButton mSospechosoView;
    private ImageButton mLuzView;
    private ImageView mBateriaView;
    private ImageView mWifiView;

    /**
     * Pending 15-second fallback after a successful command; showProgress cancels it and resets
     * both fields to null.
     */
    private Handler mHandler;
    private Runnable mRunnable;

    /**
     * Created once in mqttConnect and reused by every later reconnect attempt.
     */
    MqttAndroidClient mMqtt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_estado);

        // Every extra is required; idequipo must be a decimal integer string, or parseInt below
        // throws.
        Bundle extras = getIntent().getExtras();
        idequipo = extras.getString("idequipo");
        mToken = extras.getString("token");
        nombreEquipo = extras.getString("equipo");
        idusuario = extras.getString("idusuario");
        chipID = extras.getString("chipID");

        // Reads the server host from default shared preferences under key "servidor", with a
        // fallback host if the key is unset.
        mServidor = PreferenceManager.getDefaultSharedPreferences(this).getString("servidor", "alarmas.example");

        mEquipo = new Equipo();
        mEquipo.setId(Integer.parseInt(idequipo));
        mEquipo.setUsuario(nombreEquipo);

        TextView labelEquipo = findViewById(R.id.equipo);
        labelEquipo.setText(nombreEquipo);

        mProgressView = findViewById(R.id.login_progress);

        mAlarmaView = findViewById(R.id.imgAlarma);
        // A false tag marks the button as showing its off image, which setImageDrawable compares
        // against.
        mAlarmaView.setTag(false);
        mAlarmaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Command "1" is the alarm. The value is the inverse of the model, not of the
                // image: alarm on sends "0", alarm off sends "1".
                ejecutarComando("1", mEquipo.isAlarmaEncendida() ? "0" : "1");
            }
        });

        mPanicView = findViewById(R.id.imgPanico);
        mPanicView.setTag(false);
        mPanicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Command "2" toggles panic using the same inverse-of-model rule.
                ejecutarComando("2", mEquipo.isPanicoEncendido() ? "0" : "1");
            }
        });

        mSospechosoView = findViewById(R.id.imgSospechoso);
        mSospechosoView.setTag(false);
        mSospechosoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Command "3" toggles the suspicious state.
                ejecutarComando("3", mEquipo.isSospechosoEncendido() ? "0" : "1");
            }
        });

        mLuzView = findViewById(R.id.imgLuz);
        mLuzView.setTag(false);
        mLuzView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Command "4" toggles the light.
                ejecutarComando("4", mEquipo.isLuzEncendida() ? "0" : "1");
            }
        });

        // Battery and wifi are indicators only and have no click listener.
        mBateriaView = findViewById(R.id.imgBateria);
        mBateriaView.setTag(false);

        mWifiView = findViewById(R.id.imgWifi);
        mWifiView.setTag(false);

        // There is no fallback timer and no MQTT client until a command succeeds or onResume runs.
        mHandler = null;
        mRunnable = null;
        mMqtt = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // State is reloaded over HTTP on every return to the foreground, without the busy check
        // used by updateClicked.
        cargarEstado();

        mqttCheck();
    }

    /**
     * Connects when there is no client or it is not connected. Once mEquipo is null, calls do
     * nothing, which ends the 2-second retry chains scheduled on failure.
     */
    private void mqttCheck() {
        if (mEquipo != null) {
            if (mMqtt == null) {
                mqttConnect();
            } else {
                if (!mMqtt.isConnected())
                    mqttConnect();
            }
        }
    }

    private void mqttDisconnect() {
        // Disconnect errors are ignored, and the client object is kept.
        if (mMqtt != null)
            try {
                mMqtt.disconnect();
            } catch (Exception e) {
            }
    }

    private void mqttConnect() {
        // The timestamped client id only takes effect when the client is first created; later
        // calls reuse the existing client and its id.
        String mqttClientID = idusuario + "_" + System.currentTimeMillis();
        final String mqttTopic = "/AppAlarmas/" + chipID;

        // The client and its callback are built only once.
        if (mMqtt == null) {
            String mqttServerURI = "tcp://" + mServidor + ":1883";

            mMqtt = new MqttAndroidClient(this, mqttServerURI, mqttClientID, Ack.AUTO_ACK);

            mMqtt.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                }

                @Override
                public void connectionLost(Throwable cause) {
                    // A lost connection retries through mqttCheck after 2000 ms, which skips the
                    // connect if already connected or if the screen has been left.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            mqttCheck();
                        }
                    }, 2000);
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    // Every incoming message goes to processMessage, which does its own topic and
                    // payload checks.
                    processMessage(topic, message);
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
        }

        String mqttUserName = "mqtt";
        String mqttUserPassword = "MQTT_PASSWORD";

        // Automatic reconnect, a persistent session (clean session off, so the broker keeps the
        // subscription and QoS 1 messages across reconnects) and a 60-second keep-alive.
        MqttConnectOptions mqttOptions = new MqttConnectOptions();
        mqttOptions.setAutomaticReconnect(true);
        mqttOptions.setCleanSession(false);
        mqttOptions.setKeepAliveInterval(60);
        mqttOptions.setUserName(mqttUserName);
        mqttOptions.setPassword(mqttUserPassword.toCharArray());
        // Last will: if this client drops without disconnecting, the broker publishes "null" to
        // the device topic at QoS 1, not retained; processMessage ignores that payload.
        mqttOptions.setWill(mqttTopic, "null".getBytes(), 1, false);

        mMqtt.connect(mqttOptions, null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                // Buffer of up to 100 messages published while disconnected, held only in memory,
                // without discarding the oldest when full.
                DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                disconnectedBufferOptions.setBufferEnabled(true);
                disconnectedBufferOptions.setBufferSize(100);
                disconnectedBufferOptions.setPersistBuffer(false);
                disconnectedBufferOptions.setDeleteOldestMessages(false);
                mMqtt.setBufferOpts(disconnectedBufferOptions);

                // Subscribes again after every successful connect.
                subscribeTopic(mqttTopic);
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                // A failed connect is retried after 2000 ms through mqttCheck.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mqttCheck();
                    }
                }, 2000);
            }
        });
    }

    private void subscribeTopic(final String topic) {
        if (mMqtt != null) {
            // Subscribes at QoS 1; on failure it retries every 2000 ms until the subscribe
            // succeeds.
            mMqtt.subscribe(topic, 1, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            subscribeTopic(topic);
                        }
                    }, 2000);
                }
            });
        }
    }

    /**
     * Handles one MQTT payload. Topics without "AppAlarmas" and the "null" will payload change no
     * state. An "errorcomando" message is shown as a toast, and any other message is read as a
     * state update. Every call, even an ignored one, ends by hiding progress and redrawing, which
     * ends the wait after a command and cancels its fallback timer.
     */
    protected void processMessage(String topic, MqttMessage message) {
        String stringMessage;
        JSONObject jsonMessage;

        if (topic != null && topic.contains("AppAlarmas") && message != null) {
            stringMessage = message.toString();

            if (!stringMessage.equals("null"))
                try {
                    jsonMessage = new JSONObject(stringMessage);

                    if (jsonMessage.has("errorcomando")) {
                        // With no generadoID the error is shown. "0" means it is shown to every
                        // user. Any other id is shown only to the matching user: generadoID "42"
                        // shows the toast only if idusuario is "42".
                        boolean showMessage = true;
                        if (jsonMessage.has("generadoID")) {
                            String generadoID = jsonMessage.getString("generadoID");

                            if (!generadoID.equals("0"))
                                if (!generadoID.equals(idusuario))
                                    showMessage = false;
                        }

                        if (showMessage) {
                            String errorComando = jsonMessage.getString("errorcomando");
                            if (errorComando != null)
                                Toast.makeText(
                                        EstadoActivity.this,
                                        errorComando,
                                        Toast.LENGTH_LONG)
                                        .show();
                        }
                    } else {
                        // "X" significa que el estado no cambia
                        String estadoalarma = jsonMessage.getString("estadoalarma");
                        if (!estadoalarma.equals("X")) {
                            // "1" means on and any other value means off.
                            mEquipo.setAlarmaEncendida(estadoalarma.equals("1"));
                        }

                        // getString throws when a key is missing, and the catch below stops
                        // processing. Fields already applied keep their new values: a message
                        // without "estadopanico" updates the alarm but not the light, wifi or
                        // battery.
                        String estadopanico = jsonMessage.getString("estadopanico");
                        if (!estadopanico.equals("X")) {
                            mEquipo.setPanicoEncendido(estadopanico.equals("1"));
                        }

                        String estadosospechoso = jsonMessage.getString("estadosospechoso");
                        if (!estadosospechoso.equals("X")) {
                            mEquipo.setSospechosoEncendido(estadosospechoso.equals("1"));
                        }

                        String estadoluz = jsonMessage.getString("estadolampara");
                        if (!estadoluz.equals("X")) {
                            mEquipo.setLuzEncendida(estadoluz.equals("1"));
                        }

                        String estadowifi = jsonMessage.getString("estadowifi");
                        if (!estadowifi.equals("X")) {
                            // "1" sets the no-wifi flag, so the wifi indicator switches to its bad
                            // image.
                            mEquipo.setSinWIFI(estadowifi.equals("1"));
                        }

                        String estadobateria = jsonMessage.getString("estadobateria");
                        if (!estadobateria.equals("X")) {
                            // "1" sets low battery.
                            mEquipo.setBateriaBaja(estadobateria.equals("1"));
                        }
                    }
                } catch (Exception e) {
                    // Parse and missing-key errors are shown as a toast when their message is not
                    // empty.
                    if (!e.getMessage().isEmpty())
                        Toast.makeText(
                                EstadoActivity.this,
                                e.getMessage(),
                                Toast.LENGTH_LONG)
                                .show();
                }
        }

        // Runs for ignored, error and state messages alike.
        showProgress(false);
        mostrarEstado();
    }

    public void showMessage(final String message) {
        // Builds a titled error dialog with a single Aceptar button that only closes it.
        AlertDialog.Builder messageDialog = new AlertDialog.Builder(this)
                .setTitle("Error")
                .setMessage(message)
                .setNegativeButton("Aceptar", null);

        messageDialog.show();
    }

    /**
     * Click handler for the back control in the layout.
     */
    public void backClicked(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Clearing the model first makes pending mqttCheck and mostrarEstado callbacks return
        // early, then the MQTT session is closed.
        mEquipo = null;

        mqttDisconnect();

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Same teardown as back, for when the activity is destroyed by other means.
        mEquipo = null;

        mqttDisconnect();

        super.onDestroy();
    }

    /**
     * A manual refresh is ignored while a load or command is in progress.
     */
    public void updateClicked(View view) {
        if (mProgressView.getVisibility() == View.VISIBLE)
            return;

        cargarEstado();
    }

    /**
     * Fetches the full device state over HTTP in the background and applies it to mEquipo on the
     * main thread.
     */
    public class CargarEstadoTask extends AsyncTask<Void, Void, Boolean> {

        private String mError = "";
        private String mResponse = "";

        CargarEstadoTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String data;

            // The JSON body is built by string concatenation and sent as text/plain.
            data = "{" +
                    "\"token\": \"" + mToken + "\"," +
                    "\"equipo\": \"" + idequipo + "\"" +
                    "}";

            try {
                URL url = new URL("http://" + mServidor + "/equipos/estadoRemoto");

                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestProperty("Content-Type", "text/plain");
                con.setRequestMethod("POST");
                // Both connect and read time out after 15000 ms, so a load waits at most about
                // that long per phase before failing.
                con.setReadTimeout(15000);
                con.setConnectTimeout(15000);
                con.setDoInput(true);
                con.setDoOutput(true);

                OutputStream os = new BufferedOutputStream(con.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(data);
                writer.flush();
                writer.close();
                os.close();

                con.connect();

                // Only HTTP 200 counts as success. The body lines are joined without separators
                // into mResponse and parsed later in onPostExecute.
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    StringBuffer response = new StringBuffer("");

                    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));

                    String inputLine;

                    while ((inputLine = in.readLine()) != null)
                        response.append(inputLine);

                    mResponse = response.toString();

                    return true;
                } else {
                    StringBuffer response = new StringBuffer("");

                    // An error body of the form {"data":{"errorMsg":...}} yields errorMsg; any
                    // other body is used as raw text.
                    BufferedReader in = new BufferedReader(new InputStreamReader(con.getErrorStream()));

                    String inputLine;

                    while ((inputLine = in.readLine()) != null)
                        response.append(inputLine);

                    String responseText = response.toString();

                    try {
                        JSONObject jsonObject = new JSONObject(responseText);
                        jsonObject = jsonObject.getJSONObject("data");

                        mError = jsonObject.getString("errorMsg");
                    } catch (Exception e) {
                        mError = responseText;
                    }

                    return false;
                }
            } catch (Exception e) {
                // Network and I/O failures report the exception message.
                mError = e.getMessage();

                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // showProgress(false) also cancels any pending command fallback timer.
            mCargarTask = null;
            showProgress(false);

            if (success) {
                try {
                    JSONObject jsonObject = new JSONObject(mResponse);

                    // Unlike the MQTT path, there is no "X" handling here: each key must be
                    // present, anything but "1" is off, and a missing key throws and skips the
                    // remaining fields.
                    mEquipo.setAlarmaEncendida(jsonObject.getString("estadoalarma").equals("1"));
                    mEquipo.setPanicoEncendido(jsonObject.getString("estadopanico").equals("1"));
                    mEquipo.setSospechosoEncendido(jsonObject.getString("estadosospechoso").equals("1"));
                    mEquipo.setLuzEncendida(jsonObject.getString("estadolampara").equals("1"));
                    mEquipo.setSinWIFI(jsonObject.getString("estadowifi").equals("1"));
                    mEquipo.setBateriaBaja(jsonObject.getString("estadobateria").equals("1"));
                } catch (Exception e) {
                    Toast.makeText(
                            EstadoActivity.this,
                            e.getMessage(),
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
                Toast.makeText(
                        EstadoActivity.this,
                        mError,
                        Toast.LENGTH_LONG)
                        .show();

            // Redraws even after a failure, so the images reflect whatever the model already
            // holds.
            mostrarEstado();
        }

        @Override
        protected void onCancelled() {
            // A cancelled load only clears its reference and hides progress, without touching the
            // model.
            mCargarTask = null;
            showProgress(false);
        }
    }

    /**
     * Sends one command code and value. Success means the server accepted it, and the resulting
     * state is expected to arrive by MQTT.
     */
    public class EjecutarComandoTask extends AsyncTask<Void, Void, Boolean> {

        private String mComando;
        private String mValor;

        EjecutarComandoTask(String comando, String valor) {
            mComando = comando;
            mValor = valor;
        }

        private String mError = "";

        @Override
        protected Boolean doInBackground(Void... params) {
            String data;

            // generadoID carries this user's id so an error published for this command is shown
            // only here.
            data = "{" +
                    "\"token\": \"" + mToken + "\"," +
                    "\"equipo\": \"" + idequipo + "\"," +
                    "\"quecomando\": \"" + mComando + "\"," +
                    "\"dato\": \"" + mValor + "\"," +
                    "\"generadoID\": \"" + idusuario + "\"" +
                    "}";

            try {
                URL url = new URL("http://" + mServidor + "/equipos/comandoRemoto");

                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestProperty("Content-Type", "text/plain");
                con.setRequestMethod("POST");
                con.setReadTimeout(15000);
                con.setConnectTimeout(15000);
                con.setDoInput(true);
                con.setDoOutput(true);

                OutputStream os = new BufferedOutputStream(con.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(data);
                writer.flush();
                writer.close();
                os.close();

                con.connect();

                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // The response body is not read on success; progress stays visible while
                    // waiting for MQTT.
                    return true;
                } else {
                    StringBuffer response = new StringBuffer("");

                    BufferedReader in = new BufferedReader(new InputStreamReader(con.getErrorStream()));

                    String inputLine;

                    while ((inputLine = in.readLine()) != null)
                        response.append(inputLine);

                    String responseText = response.toString();

                    try {
                        JSONObject jsonObject = new JSONObject(responseText);
                        jsonObject = jsonObject.getJSONObject("data");

                        mError = jsonObject.getString("errorMsg");
                    } catch (Exception e) {
                        mError = responseText;
                    }

                    return false;
                }
            } catch (Exception e) {
                mError = e.getMessage();

                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mExecuteTask = null;

            if (success) {
                // si no llega respuesta por MQTT en 15 segundos, se vuelve a consultar el estado
                mHandler = new Handler();
                // If progress is still visible when the timer fires, no MQTT message arrived, so
                // the state is reloaded over HTTP. If processMessage already ran, showProgress
                // removed this runnable before it could fire.
                mRunnable = new Runnable() {
                    public void run() {
                        boolean mostrando = mProgressView.getVisibility() == View.VISIBLE;
                        // The fields are cleared before showProgress so it does not try to remove
                        // this runnable while it is running.
                        mHandler = null;
                        mRunnable = null;
                        showProgress(false);
                        if (mostrando)
                            cargarEstado();
                    }
                };

                mHandler.postDelayed(mRunnable, 15000);
            } else {
                // On failure, progress is hidden at once and the error is shown; no timer is
                // scheduled.
                showProgress(false);

                Toast.makeText(
                        EstadoActivity.this,
                        mError,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled command only clears its reference and hides progress.
            mExecuteTask = null;
            showProgress(false);
        }
    }

    /**
     * Every call, showing or hiding, first cancels a pending command fallback timer. Showing
     * progress for a new request therefore also drops the previous timer.
     */
    private void showProgress(final boolean show) {
        if (mHandler != null && mRunnable != null) {
            try {
                mHandler.removeCallbacks(mRunnable);
            } catch (Exception e) {
            }

            mHandler = null;
            mRunnable = null;
        }

        // The fade uses the platform's short animation duration.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set before the fade starts, so the busy checks see the new state
        // immediately; it is set again when the animation ends.
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Shows progress and starts a new load. It does not check the busy flag, so callers that need
     * the check do it themselves.
     */
    private void cargarEstado() {
        showProgress(true);

        mCargarTask = new CargarEstadoTask();
        mCargarTask.execute((Void) null);
    }

    private void ejecutarComando(String comando, String valor) {
        // Ignores taps while a load or command is pending, so only one command waits for
        // confirmation at a time.
        if (mProgressView.getVisibility() == View.VISIBLE)
            return;

        showProgress(true);

        mExecuteTask = new EjecutarComandoTask(comando, valor);
        mExecuteTask.execute((Void) null);
    }

    /**
     * Resolves a drawable resource id against this activity's context.
     */
    private Drawable getImageDrawable(int idResource) {
        return ContextCompat.getDrawable(this, idResource);
    }

    // el tag guarda el estado mostrado, para cambiar la imagen solo cuando cambia
    private void setImageDrawable(ImageButton imageButton, boolean changeDrawable, int idResourceON, int idResourceOFF) {
        // Defaults to the opposite of the requested state. If the tag is missing or not a Boolean,
        // the cast throws, the default is kept and the image is always set.
        boolean stateON = !changeDrawable;

        try {
            stateON = (boolean) imageButton.getTag();
        }
        catch (Exception e) {
        }

        // Example: tag true and changeDrawable true leaves the image untouched; tag true and
        // changeDrawable false stores false and loads idResourceOFF.
        if (stateON != changeDrawable) {
            imageButton.setTag(changeDrawable);
            imageButton.setImageDrawable(changeDrawable ? getImageDrawable(idResourceON) : getImageDrawable(idResourceOFF));
        }
    }

    /**
     * Same tag-based change check for the plain image indicators that are not buttons.
     */
    private void setImageDrawable(ImageView imageView, boolean changeDrawable, int idResourceON, int idResourceOFF) {
        boolean stateON = !changeDrawable;

        try {
            stateON = (boolean) imageView.getTag();
        }
        catch (Exception e) {
        }

        if (stateON != changeDrawable) {
            imageView.setTag(changeDrawable);
            imageView.setImageDrawable(changeDrawable ? getImageDrawable(idResourceON) : getImageDrawable(idResourceOFF));
        }
    }

    /**
     * Copies the model onto the six images. After the screen is left, mEquipo is null and this
     * returns at once.
     */
    private void mostrarEstado() {
        if (mEquipo == null)
            return;

        try {
            setImageDrawable(mAlarmaView, mEquipo.isAlarmaEncendida(), R.drawable.alarmaon, R.drawable.alarmaoff);
            setImageDrawable(mPanicView, mEquipo.isPanicoEncendido(), R.drawable.panicoon, R.drawable.panicooff);
            setImageDrawable(mSospechosoView, mEquipo.isSospechosoEncendido(), R.drawable.sospechosoon, R.drawable.sospechosooff);
            setImageDrawable(mLuzView, mEquipo.isLuzEncendida(), R.drawable.lamparaon, R.drawable.lamparaoff);
            // For the indicators, true selects the warning image: low battery shows bateriabaja
            // and no wifi shows wifimal.
            setImageDrawable(mBateriaView, mEquipo.isBateriaBaja(), R.drawable.bateriabaja, R.drawable.bateriaok);
            setImageDrawable(mWifiView, mEquipo.isSinWIFI(), R.drawable.wifimal, R.drawable.wifiok);
        }
        catch (Exception e) {
            // On any error, drawing is retried every 500 ms until it succeeds or mEquipo becomes
            // null.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    mostrarEstado();
                }
            }, 500);
        }
    }
}
