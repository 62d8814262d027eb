package com.quarovio.communitywebalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EstadoActivityTest {

    @Test
    public void abreLaPantallaDelEquipo() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EstadoActivity.class)
                .putExtra("idequipo", "1").putExtra("token", "t").putExtra("equipo", "Casa")
                .putExtra("idusuario", "7").putExtra("chipID", "chip1");
        EstadoActivity actividad = Robolectric.buildActivity(EstadoActivity.class, intent).setup().get();
        assertEquals("Casa", ((TextView) actividad.findViewById(R.id.equipo)).getText().toString());
        for (int id : new int[] {R.id.login_progress, R.id.imgAlarma, R.id.imgPanico, R.id.imgSospechoso,
                R.id.imgLuz, R.id.imgBateria, R.id.imgWifi})
            assertNotNull(actividad.findViewById(id));
    }
}
