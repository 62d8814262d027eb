// Sustituto del servidor de alarmas, que manda a los equipos y no se puede tener aquí: guarda
// los equipos en memoria, atiende estadoRemoto y comandoRemoto por HTTP en el puerto 80 y publica
// lo que informa cada equipo en /AppAlarmas/<chipID> con un broker MQTT (Moquette) en el 1883.
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ServidorAlarmas {

    // en el orden de quecomando: 1 alarma, 2 pánico, 3 sospechoso, 4 lámpara
    public static final String[] ESTADOS = {"estadoalarma", "estadopanico", "estadosospechoso",
            "estadolampara", "estadowifi", "estadobateria"};

    private final String mToken;
    private final Map<String, String> mChips = new HashMap<>();
    private final Map<String, Map<String, String>> mEstados = new HashMap<>();
    private final Set<String> mSuscritos = Collections.synchronizedSet(new HashSet<>());

    private Server mBroker;
    private HttpServer mHttp;

    public ServidorAlarmas(String token) {
        mToken = token;
    }

    public synchronized void agregarEquipo(String idequipo, String chipID) {
        Map<String, String> estados = new LinkedHashMap<>();
        for (String estado : ESTADOS)
            estados.put(estado, "0");
        mChips.put(idequipo, chipID);
        mEstados.put(idequipo, estados);
    }

    // cambia un estado sin publicarlo, como cuando se pierde el mensaje del equipo
    public synchronized void cambiarEstado(String idequipo, String estado, String valor) {
        mEstados.get(idequipo).put(estado, valor);
    }

    public synchronized String estado(String idequipo, String estado) {
        return mEstados.get(idequipo).get(estado);
    }

    public boolean suscrito(String chipID) {
        return mSuscritos.contains("/AppAlarmas/" + chipID);
    }

    public void publicar(String chipID, String mensaje) {
        mBroker.internalPublish(MqttMessageBuilders.publish()
                .topicName("/AppAlarmas/" + chipID)
                .qos(MqttQoS.AT_LEAST_ONCE)
                .payload(Unpooled.copiedBuffer(mensaje, StandardCharsets.UTF_8))
                .build(), "servidor");
    }

    public void iniciar(String host) throws IOException {
        Properties propiedades = new Properties();
        propiedades.setProperty("host", host);
        propiedades.setProperty("port", "1883");
        propiedades.setProperty("allow_anonymous", "true");
        propiedades.setProperty("persistence_enabled", "false");
        propiedades.setProperty("telemetry_enabled", "false");

        mBroker = new Server();
        mBroker.startServer(new MemoryConfig(propiedades), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "servidor";
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage msg) {
                mSuscritos.add(msg.getTopicFilter());
            }
        }));

        mHttp = HttpServer.create(new InetSocketAddress(host, 80), 0);
        mHttp.createContext("/equipos/estadoRemoto", intercambio -> responder(intercambio, false));
        mHttp.createContext("/equipos/comandoRemoto", intercambio -> responder(intercambio, true));
        mHttp.start();
    }

    public void detener() {
        mHttp.stop(0);
        mBroker.stopServer();
    }

    private synchronized void responder(HttpExchange intercambio, boolean esComando) throws IOException {
        int codigo = 200;
        String respuesta;

        try {
            JSONObject pedido = new JSONObject(new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String idequipo = pedido.getString("equipo");
            Map<String, String> estados = mEstados.get(idequipo);

            if (!mToken.equals(pedido.getString("token"))) {
                codigo = 401;
                respuesta = "{\"data\":{\"errorMsg\":\"Token incorrecto\"}}";
            } else if (estados == null) {
                codigo = 404;
                respuesta = "{\"data\":{\"errorMsg\":\"Equipo desconocido\"}}";
            } else {
                if (esComando)
                    ejecutarComando(pedido, idequipo, estados);
                respuesta = new JSONObject(estados).toString();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }

        byte[] cuerpo = respuesta.getBytes(StandardCharsets.UTF_8);
        intercambio.sendResponseHeaders(codigo, cuerpo.length);
        intercambio.getResponseBody().write(cuerpo);
        intercambio.close();
    }

    // el equipo cambia el estado del comando e informa sus estados, "X" los que no cambian
    private void ejecutarComando(JSONObject pedido, String idequipo, Map<String, String> estados) throws JSONException {
        String comandado = ESTADOS[Integer.parseInt(pedido.getString("quecomando")) - 1];
        String dato = pedido.getString("dato");

        Map<String, String> informe = new LinkedHashMap<>();
        for (String estado : ESTADOS)
            informe.put(estado, estado.equals(comandado) && !dato.equals(estados.get(estado)) ? dato : "X");
        estados.put(comandado, dato);

        publicar(mChips.get(idequipo), new JSONObject(informe).toString());
    }
}
