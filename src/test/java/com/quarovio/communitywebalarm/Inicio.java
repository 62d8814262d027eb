/*
 * Runs as a single Robolectric test that serves as a manual launcher: it starts a server with
 * token "token" and device "1" on "chip1", then opens EstadoActivity with extras taken from system
 * properties. The property defaults match that server, so a run with no -D flags loads real
 * states, and a different token or device shows the load error instead. It polls up to about 5 s
 * for the progress view to hide, prints the device name and each icon's tag, and presses back. The
 * finally block stops the server even when a step throws.
 */
package com.quarovio.communitywebalarm;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import servidor.ServidorAlarmas;

// Arranque: abre EstadoActivity como Android, contra el sustituto del servidor en 127.0.0.1.
// mvn -q test -Dtest=Inicio [-Didequipo=1 -Dtoken=token -Dequipo=Casa -Didusuario=1 -DchipID=chip1]
@RunWith(RobolectricTestRunner.class)
public class Inicio {

    @Test
    public void abrir() throws Exception {
        ServidorAlarmas servidor = new ServidorAlarmas("token");
        servidor.agregarEquipo("1", "chip1");
        servidor.iniciar("127.0.0.1");

        try {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .edit().putString("servidor", "127.0.0.1").commit();
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), EstadoActivity.class)
                    .putExtra("idequipo", System.getProperty("idequipo", "1"))
                    .putExtra("token", System.getProperty("token", "token"))
                    .putExtra("equipo", System.getProperty("equipo", "Casa"))
                    .putExtra("idusuario", System.getProperty("idusuario", "1"))
                    .putExtra("chipID", System.getProperty("chipID", "chip1"));
            EstadoActivity actividad = Robolectric.buildActivity(EstadoActivity.class, intent).setup().get();

            View progreso = actividad.findViewById(R.id.login_progress);
            // Real sleeps let the HTTP load finish on its background thread, and idling the main
            // looper runs its result.
            for (int i = 0; i < 200 && progreso.getVisibility() == View.VISIBLE; i++) {
                Thread.sleep(25);
                ShadowLooper.idleMainLooper();
            }

            System.out.println(((TextView) actividad.findViewById(R.id.equipo)).getText());
            // Labels pair with ids by index. A true tag means alarm, panic, suspicious or light is
            // on, low battery for the battery icon, and no wifi for the wifi icon.
            String[] iconos = {"alarma", "panico", "sospechoso", "luz", "bateria baja", "sin wifi"};
            int[] ids = {R.id.imgAlarma, R.id.imgPanico, R.id.imgSospechoso, R.id.imgLuz, R.id.imgBateria, R.id.imgWifi};
            for (int i = 0; i < ids.length; i++)
                System.out.println(iconos[i] + ": " + actividad.findViewById(ids[i]).getTag());

            // Back is pressed before the finally block stops the server.
            actividad.onBackPressed();
        } finally {
            servidor.detener();
        }
    }
}
