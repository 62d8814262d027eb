/*
 * Holds one record as a mutable bean: two int ids, two strings and six boolean flags, each read
 * and written through its own getter and setter with no checks or side effects.
 */
package com.quarovio.communitywebalarm;

public class Equipo {
    /**
     * Stays 0 until setIdUsuario is called; it is separate from id, and nothing here links the
     * two.
     */
    private int IdUsuario;
    private String  usuario;
    /**
     * Null until set, and stored exactly as given.
     */
    private String chipID;
    private int id;
    /**
     * All six flags start false and change only through their setters, so any mix of them can be
     * true at once.
     */
    private boolean alarmaEncendida;
    private boolean  panicoEncendido;
    private boolean sospechosoEncendido;
    private boolean luzEncendida;
    private boolean sinWIFI;
    private boolean bateriaBaja;

    public int getIdUsuario() {
        return IdUsuario;
    }

    public void setIdUsuario(int idUsuario) {
        // The field name starts with a capital, so this parameter does not shadow it and needs no
        // this prefix.
        IdUsuario = idUsuario;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public String getChipID() {
        return chipID;
    }

    public void setChipID(String chipID) {
        this.chipID = chipID;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isAlarmaEncendida() {
        return alarmaEncendida;
    }

    public void setAlarmaEncendida(boolean alarmaEncendida) {
        this.alarmaEncendida = alarmaEncendida;
    }

    public boolean isPanicoEncendido() {
        return panicoEncendido;
    }

    public void setPanicoEncendido(boolean panicoEncendido) {
        this.panicoEncendido = panicoEncendido;
    }

    public boolean isSospechosoEncendido() {
        return sospechosoEncendido;
    }

    public void setSospechosoEncendido(boolean sospechosoEncendido) {
        this.sospechosoEncendido = sospechosoEncendido;
    }

    public boolean isLuzEncendida() {
        return luzEncendida;
    }

    public void setLuzEncendida(boolean luzEncendida) {
        this.luzEncendida = luzEncendida;
    }

    public boolean isSinWIFI() {
        return sinWIFI;
    }

    public void setSinWIFI(boolean sinWIFI) {
        this.sinWIFI = sinWIFI;
    }

    public boolean isBateriaBaja() {
        return bateriaBaja;
    }

    public void setBateriaBaja(boolean bateriaBaja) {
        this.bateriaBaja = bateriaBaja;
    }
}
