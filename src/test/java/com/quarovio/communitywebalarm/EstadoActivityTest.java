package com.quarovio.communitywebalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorAlarmas;

@RunWith(RobolectricTestRunner.class)
public class EstadoActivityTest {

    /**
     * The only token the server accepts; any other token makes it answer 401 with "Token
     * incorrecto".
     */
    private static final String TOKEN = "token1";

    private ServidorAlarmas mServidor;
    /**
     * Every controller that abrir opens, kept so detenerServidor can press back on each screen
     * before the broker and HTTP server stop.
     */
    private final List<ActivityController<EstadoActivity>> mAbiertas = new ArrayList<>();

    @Before
    public void iniciarServidor() throws Exception {
        mServidor = new ServidorAlarmas(TOKEN);
        mServidor.agregarEquipo("1", "chip1");
        // Binds the MQTT broker on port 1883 and HTTP on port 80 of this address; the tests point
        // the app at it through the "servidor" preference.
        mServidor.iniciar("127.0.0.1");
    }

    @After
    public void detenerServidor() {
        // This runs before detener so that no screen still holds a connection when the server goes
        // away.
        for (ActivityController<EstadoActivity> controlador : mAbiertas)
            controlador.get().onBackPressed();
        mServidor.detener();
    }

    @Test
    public void abreLaPantallaYMuestraElEstadoDelEquipo() {
        // cambiarEstado publishes nothing, so the icons checked below can only come from the HTTP
        // load that abrir waits for.
        mServidor.cambiarEstado("1", "estadoalarma", "1");
        mServidor.cambiarEstado("1", "estadobateria", "1");

        EstadoActivity actividad = abrir("127.0.0.1", TOKEN, "1", "chip1");

        // "Casa" is the "equipo" extra that abrir puts in the intent.
        assertEquals("Casa", ((TextView) actividad.findViewById(R.id.equipo)).getText().toString());
        assertIcono(actividad, R.id.imgAlarma, true, R.drawable.alarmaon);
        assertIcono(actividad, R.id.imgPanico, false, R.drawable.panicooff);
        assertIcono(actividad, R.id.imgSospechoso, false, R.drawable.sospechosooff);
        assertIcono(actividad, R.id.imgLuz, false, R.drawable.lamparaoff);
        // A battery state of "1" gives tag true and the low-battery drawable, so for battery and
        // wifi a true tag marks a problem.
        assertIcono(actividad, R.id.imgBateria, true, R.drawable.bateriabaja);
        // Wifi "0" gives tag false with wifiok; the report at 141 shows that "1" gives wifimal.
        assertIcono(actividad, R.id.imgWifi, false, R.drawable.wifiok);
    }

    @Test
    public void losErroresDeCargaSeMuestranEnUnToast() {
        // The server rejects the token with 401 and an errorMsg, and the test expects that text as
        // a toast.
        abrir("127.0.0.1", "otroToken", "1", "chip1");
        assertEquals("Token incorrecto", ShadowToast.getTextOfLatestToast());

        // nadie escucha en 127.0.0.2
        abrir("127.0.0.2", TOKEN, "1", "chip1");
        // The expected text comes from the connection exception's message.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Connection refused"));
    }

    @Test
    public void losBotonesMandanComandosYElIconoCambiaConElInformeMqtt() {
        EstadoActivity actividad = abrir("127.0.0.1", TOKEN, "1", "chip1");
        // The server does not publish its reports as retained, so a report sent before this
        // subscription exists would never reach the screen.
        esperar(() -> mServidor.suscrito("chip1"));
        View progreso = actividad.findViewById(R.id.login_progress);

        actividad.findViewById(R.id.imgAlarma).performClick();
        // The progress view is shown while the command waits for its MQTT report.
        assertEquals(View.VISIBLE, progreso.getVisibility());
        // con el progreso a la vista, no se manda nada
        actividad.findViewById(R.id.imgLuz).performClick();
        // The alarm tag only turns true when the report for the command arrives, since the server
        // state started at "0".
        esperar(() -> Boolean.TRUE.equals(actividad.findViewById(R.id.imgAlarma).getTag()));
        // Every queued AsyncTask has now finished, so if the lamp click had sent a command it
        // would show in estadolampara, which must still be "0".
        esperarTareas();
        assertEquals("1", mServidor.estado("1", "estadoalarma"));
        assertEquals("0", mServidor.estado("1", "estadolampara"));
        assertIcono(actividad, R.id.imgAlarma, true, R.drawable.alarmaon);
        assertEquals(View.GONE, progreso.getVisibility());

        actividad.findViewById(R.id.imgLuz).performClick();
        esperar(() -> Boolean.TRUE.equals(actividad.findViewById(R.id.imgLuz).getTag()));
        assertEquals("1", mServidor.estado("1", "estadolampara"));
        assertIcono(actividad, R.id.imgLuz, true, R.drawable.lamparaon);

        actividad.findViewById(R.id.imgAlarma).performClick();
        esperar(() -> Boolean.FALSE.equals(actividad.findViewById(R.id.imgAlarma).getTag()));
        // The second click on the same icon must send the opposite value, so the server goes from
        // "1" back to "0".
        assertEquals("0", mServidor.estado("1", "estadoalarma"));
    }

    @Test
    public void unComandoRechazadoOSinInformeMqtt() {
        // Device "9" is unknown, so the load made while opening already fails with 404.
        EstadoActivity desconocido = abrir("127.0.0.1", TOKEN, "9", "chip9");
        desconocido.findViewById(R.id.imgPanico).performClick();
        // Two toasts are expected: one from the failed load in abrir and one from the rejected
        // command.
        esperar(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Equipo desconocido", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, desconocido.findViewById(R.id.login_progress).getVisibility());

        // el informe del equipo va a chip1 y no llega: a los 15 s se vuelve a cargar el estado
        EstadoActivity sinInforme = abrir("127.0.0.1", TOKEN, "1", "otroChip");
        long inicio = SystemClock.uptimeMillis();
        sinInforme.findViewById(R.id.imgAlarma).performClick();
        // With pasoMs 1000, each 25 ms real poll moves the main clock 1 s, so the 15 s reload
        // comes due after about 15 polls, well inside the 200 allowed.
        esperar(() -> Boolean.TRUE.equals(sinInforme.findViewById(R.id.imgAlarma).getTag()), 1000);
        assertIcono(sinInforme, R.id.imgAlarma, true, R.drawable.alarmaon);
        // uptimeMillis reads the Robolectric clock that esperar advanced, not wall time.
        assertTrue(SystemClock.uptimeMillis() - inicio >= 15000);
    }

    @Test
    public void sigueLosCambiosDelEquipoPorMqtt() {
        // The lamp is set only on the server, so after the load the lamp icon is on without any
        // MQTT report.
        mServidor.cambiarEstado("1", "estadolampara", "1");
        EstadoActivity actividad = abrir("127.0.0.1", TOKEN, "1", "chip1");
        esperar(() -> mServidor.suscrito("chip1"));

        mServidor.publicar("chip1", "{\"estadoalarma\":\"1\",\"estadopanico\":\"X\",\"estadosospechoso\":\"X\","
                + "\"estadolampara\":\"X\",\"estadowifi\":\"1\",\"estadobateria\":\"0\"}");
        esperar(() -> Boolean.TRUE.equals(actividad.findViewById(R.id.imgAlarma).getTag()));
        assertIcono(actividad, R.id.imgAlarma, true, R.drawable.alarmaon);
        assertIcono(actividad, R.id.imgWifi, true, R.drawable.wifimal);
        assertIcono(actividad, R.id.imgLuz, true, R.drawable.lamparaon);
        assertIcono(actividad, R.id.imgBateria, false, R.drawable.bateriaok);

        // abrir sets idusuario "7", so an error whose generadoID is "99" must be ignored.
        mServidor.publicar("chip1", "{\"errorcomando\":\"de otro usuario\",\"generadoID\":\"99\"}");
        // A payload of "null" must not show a toast either.
        mServidor.publicar("chip1", "null");
        // generadoID "0" is shown to everyone, so exactly one toast is expected from these three
        // messages.
        mServidor.publicar("chip1", "{\"errorcomando\":\"de todos\",\"generadoID\":\"0\"}");
        esperar(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("de todos", ShadowToast.getTextOfLatestToast());
        // Error messages must leave the icons as they were.
        assertIcono(actividad, R.id.imgAlarma, true, R.drawable.alarmaon);

        // An error with no generadoID is shown, and so is one that matches the user's "7".
        mServidor.publicar("chip1", "{\"errorcomando\":\"sin generadoID\"}");
        mServidor.publicar("chip1", "{\"errorcomando\":\"propio\",\"generadoID\":\"7\"}");
        // A payload that is not JSON shows the parse exception's text as a toast, which makes four
        // toasts in total.
        mServidor.publicar("chip1", "no es JSON");
        esperar(() -> ShadowToast.shownToastCount() >= 4);
        assertTrue(ShadowToast.showedToast("sin generadoID"));
        assertTrue(ShadowToast.showedToast("propio"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("cannot be converted to JSONObject"));
    }

    @Test
    public void actualizarMuestraLoCambiadoEnElServidor() {
        EstadoActivity actividad = abrir("127.0.0.1", TOKEN, "1", "chip1");
        esperar(() -> mServidor.suscrito("chip1"));
        // This change is made after the subscription and is not published, so only a reload
        // through Actualizar can show it.
        mServidor.cambiarEstado("1", "estadosospechoso", "1");

        // con el progreso a la vista, no se carga nada
        actividad.findViewById(R.id.imgPanico).performClick();
        pulsar(actividad, "Actualizar");
        // The panic report arrives because panic goes from "0" to "1".
        esperar(() -> Boolean.TRUE.equals(actividad.findViewById(R.id.imgPanico).getTag()));
        esperarTareas();
        // The server already holds "1" for sospechoso, yet the icon must stay off: neither the
        // ignored Actualizar nor the command showed it.
        assertIcono(actividad, R.id.imgSospechoso, false, R.drawable.sospechosooff);

        pulsar(actividad, "Actualizar");
        esperar(() -> Boolean.TRUE.equals(actividad.findViewById(R.id.imgSospechoso).getTag()));
        // This Actualizar runs with no command pending, so it reloads and the icon turns on.
        assertIcono(actividad, R.id.imgSospechoso, true, R.drawable.sospechosoon);
    }

    @Test
    public void volverDesconectaYCierraLaPantalla() {
        EstadoActivity actividad = abrir("127.0.0.1", TOKEN, "1", "chip1");
        esperar(() -> mServidor.suscrito("chip1"));

        pulsar(actividad, "Volver");
        // Volver must drop the MQTT connection and finish the activity.
        esperar(() -> !actividad.mMqtt.isConnected());
        assertFalse(actividad.mMqtt.isConnected());
        assertTrue(actividad.isFinishing());

        // volver mientras se carga el estado: al terminar la carga no queda nada pendiente
        EstadoActivity cargando = abrir("127.0.0.1", TOKEN, "1", "chip1");
        pulsar(cargando, "Actualizar");
        pulsar(cargando, "Volver");
        esperarTareas();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After the background load ends and a second of main-looper time passes, Duration.ZERO
        // means nothing is left scheduled on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        // al destruirse sin volver, como al girar la pantalla, también se desconecta
        EstadoActivity girada = abrir("127.0.0.1", TOKEN, "1", "chip1");
        esperar(() -> girada.mMqtt.isConnected());
        // The last controller added is the one for girada. recreate destroys that instance, so its
        // mMqtt must disconnect.
        mAbiertas.get(mAbiertas.size() - 1).recreate();
        esperar(() -> !girada.mMqtt.isConnected());
        assertFalse(girada.mMqtt.isConnected());
    }

    @Test
    public void showMessageMuestraUnDialogoDeError() {
        EstadoActivity actividad = abrir("127.0.0.1", TOKEN, "1", "chip1");

        actividad.showMessage("Sin respuesta");
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Error", ((TextView) dialogo.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Sin respuesta", ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString());
        // The dialog's only checked button is the negative one, labelled "Aceptar", and it must
        // dismiss the dialog.
        Button aceptar = dialogo.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Aceptar", aceptar.getText().toString());
        aceptar.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialogo.isShowing());
    }

    /**
     * Opens EstadoActivity the way the tests expect it to be launched. It stores the server host
     * in the default preferences, fills the intent extras and runs setup through create, start and
     * resume. It then waits until the progress view is hidden, which means the first load has
     * ended in success or error. idusuario is fixed at "7", and the error filtering tests rely on
     * that value.
     */
    private EstadoActivity abrir(String servidor, String token, String idequipo, String chipID) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("servidor", servidor).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EstadoActivity.class)
                .putExtra("idequipo", idequipo).putExtra("token", token).putExtra("equipo", "Casa")
                .putExtra("idusuario", "7").putExtra("chipID", chipID);
        ActivityController<EstadoActivity> controlador = Robolectric.buildActivity(EstadoActivity.class, intent).setup();
        mAbiertas.add(controlador);
        EstadoActivity actividad = controlador.get();
        esperar(() -> actividad.findViewById(R.id.login_progress).getVisibility() != View.VISIBLE);
        return actividad;
    }

    private static void pulsar(EstadoActivity actividad, String texto) {
        ArrayList<View> botones = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches text that contains the given string, ignoring case. The
        // first match is clicked, and the call throws if no view matches.
        actividad.getWindow().getDecorView().findViewsWithText(botones, texto, View.FIND_VIEWS_WITH_TEXT);
        botones.get(0).performClick();
    }

    private static void esperar(BooleanSupplier condicion) {
        // With a step of 0, only main-looper work that is already due runs; the clock does not
        // move.
        esperar(condicion, 0);
    }

    // espera de verdad al trabajo de fondo; pasoMs adelanta el reloj del hilo principal
    private static void esperar(BooleanSupplier condicion, long pasoMs) {
        // The condition is checked before each sleep, so a true condition returns at once. After
        // 200 polls of 25 ms, about 5 s, the loop gives up silently and the next assertion reports
        // the failure.
        for (int i = 0; i < 200 && !condicion.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // This runs callbacks posted to the main looper, such as MQTT callbacks and AsyncTask
            // results. With pasoMs above 0 it also moves the clock, so delayed tasks become due.
            ShadowLooper.idleMainLooper(pasoMs, TimeUnit.MILLISECONDS);
        }
    }

    // las AsyncTask corren en serie: cuando corre esta, las anteriores ya terminaron
    private static void esperarTareas() {
        AtomicBoolean hecha = new AtomicBoolean();
        // The marker runs only after every earlier task on the serial executor has finished its
        // background work.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> hecha.set(true));
        esperar(hecha::get);
        // Runs the results that those earlier tasks posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    private static void assertIcono(EstadoActivity actividad, int id, boolean estado, int drawable) {
        ImageView icono = actividad.findViewById(id);
        // assertEquals boxes the expected boolean, so a tag that is null or not a Boolean fails.
        assertEquals(estado, icono.getTag());
        assertEquals(drawable, shadowOf(icono.getDrawable()).getCreatedFromResId());
    }
}
