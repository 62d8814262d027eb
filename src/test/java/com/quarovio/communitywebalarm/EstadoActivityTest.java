package com.quarovio.communitywebalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorAlarmas;

@RunWith(RobolectricTestRunner.class)
public class EstadoActivityTest {

    private static final String TOKEN = "token1";

    private ServidorAlarmas mServidor;
    private final List<EstadoActivity> mAbiertas = new ArrayList<>();

    @Before
    public void iniciarServidor() throws Exception {
        mServidor = new ServidorAlarmas(TOKEN);
        mServidor.agregarEquipo("1", "chip1");
        mServidor.iniciar("127.0.0.1");
    }

    @After
    public void detenerServidor() {
        for (EstadoActivity actividad : mAbiertas)
            actividad.onBackPressed();
        mServidor.detener();
    }

    @Test
    public void abreLaPantallaYMuestraElEstadoDelEquipo() {
        mServidor.cambiarEstado("1", "estadoalarma", "1");
        mServidor.cambiarEstado("1", "estadobateria", "1");

        EstadoActivity actividad = abrir("127.0.0.1", TOKEN, "chip1");

        assertEquals("Casa", ((TextView) actividad.findViewById(R.id.equipo)).getText().toString());
        assertIcono(actividad, R.id.imgAlarma, true, R.drawable.alarmaon);
        assertIcono(actividad, R.id.imgPanico, false, R.drawable.panicooff);
        assertIcono(actividad, R.id.imgSospechoso, false, R.drawable.sospechosooff);
        assertIcono(actividad, R.id.imgLuz, false, R.drawable.lamparaoff);
        assertIcono(actividad, R.id.imgBateria, true, R.drawable.bateriabaja);
        assertIcono(actividad, R.id.imgWifi, false, R.drawable.wifiok);
    }

    @Test
    public void losErroresDeCargaSeMuestranEnUnToast() {
        abrir("127.0.0.1", "otroToken", "chip1");
        assertEquals("Token incorrecto", ShadowToast.getTextOfLatestToast());

        // nadie escucha en 127.0.0.2
        abrir("127.0.0.2", TOKEN, "chip1");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Connection refused"));
    }

    private EstadoActivity abrir(String servidor, String token, String chipID) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("servidor", servidor).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EstadoActivity.class)
                .putExtra("idequipo", "1").putExtra("token", token).putExtra("equipo", "Casa")
                .putExtra("idusuario", "7").putExtra("chipID", chipID);
        EstadoActivity actividad = Robolectric.buildActivity(EstadoActivity.class, intent).setup().get();
        mAbiertas.add(actividad);
        esperar(() -> actividad.findViewById(R.id.login_progress).getVisibility() != View.VISIBLE);
        return actividad;
    }

    private static void esperar(BooleanSupplier condicion) {
        for (int i = 0; i < 200 && !condicion.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private static void assertIcono(EstadoActivity actividad, int id, boolean estado, int drawable) {
        ImageView icono = actividad.findViewById(id);
        assertEquals(estado, icono.getTag());
        assertEquals(drawable, shadowOf(icono.getDrawable()).getCreatedFromResId());
    }
}
