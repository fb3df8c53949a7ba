/*
 * Gson model holding unread counters for each category, with one int field per JSON key named in
 * SerializedName and a plain getter and setter for each. The Expose marks matter only to a Gson
 * built with excludeFieldsWithoutExposeAnnotation. A key missing from the JSON leaves its field at
 * 0.
 */
package pl.raldavel.samequizy;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UnreadCounts {
    /**
     * all holds whatever was parsed; nothing here sums the other counters into it or updates it
     * when they are set.
     */
    @SerializedName("all")
    @Expose
    private int all;
    @SerializedName("quizy")
    @Expose
    private int quizy;
    @SerializedName("wpisy")
    @Expose
    private int wpisy;
    @SerializedName("komentarze")
    @Expose
    private int komentarze;
    @SerializedName("obserwatorzy")
    @Expose
    private int obserwatorzy;
    @SerializedName("osiagniecia")
    @Expose
    private int osiagniecia;
    @SerializedName("polubienia")
    @Expose
    private int polubienia;
    @SerializedName("wiadomosci")
    @Expose
    private int wiadomosci;

    public int getAll() {
        return all;
    }

    public void setAll(int all) {
        this.all = all;
    }

    public int getQuizy() {
        return quizy;
    }

    public void setQuizy(int quizy) {
        this.quizy = quizy;
    }

    public int getWpisy() {
        return wpisy;
    }

    public void setWpisy(int wpisy) {
        this.wpisy = wpisy;
    }

    public int getKomentarze() {
        return komentarze;
    }

    public void setKomentarze(int komentarze) {
        this.komentarze = komentarze;
    }

    public int getObserwatorzy() {
        return obserwatorzy;
    }

    public void setObserwatorzy(int obserwatorzy) {
        this.obserwatorzy = obserwatorzy;
    }

    public int getOsiagniecia() {
        return osiagniecia;
    }

    public void setOsiagniecia(int osiagniecia) {
        this.osiagniecia = osiagniecia;
    }

    public int getPolubienia() {
        return polubienia;
    }

    public void setPolubienia(int polubienia) {
        this.polubienia = polubienia;
    }

    public int getWiadomosci() {
        return wiadomosci;
    }

    public void setWiadomosci(int wiadomosci) {
        this.wiadomosci = wiadomosci;
    }
}
