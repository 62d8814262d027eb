// Reemplazo de info.mqtt.android.service.Ack, de una biblioteca que ningún registro sirve aquí
package info.mqtt.android.service;

public enum Ack {
    AUTO_ACK
}
