/*
 * Holds a user's meta settings as Gson maps them from the JSON keys named in @SerializedName, with
 * getters and setters over the fields. Primitive fields default to false or 0 when a key is
 * absent, while the Integer and Boolean fields stay null; the push-flag getters box their
 * primitive into Boolean, so they never return null. The login-change time arrives in seconds and
 * both of its readers convert it to milliseconds.
 */
package pl.raldavel.samequizy;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Meta {

    /**
     * Wrapper types here let an absent key show as null instead of false or 0.
     */
    @SerializedName("user_background")
@Expose
    private String userBackground;
    @SerializedName("wpisy_id")
    @Expose
    private Integer wpisyId;
    @SerializedName("hidefavusers")
    @Expose
    private Boolean hidefavusers;
    @SerializedName("hidefavs")
    @Expose
    private Boolean hidefavs;
    @SerializedName("disabled_wpisy_push")
    @Expose
    private boolean disabledWpisyPush;
    @SerializedName("disabled_newquiz_push")
    @Expose
    private boolean disabledNewquizPush;
    @SerializedName("disabled_comment_push")
    @Expose
    private boolean disabledCommentPush;
    @SerializedName("disabled_observe_push")
    @Expose
    private boolean disabledObservePush;
    @SerializedName("disabled_achives_push")
    @Expose
    private boolean disabledAchivesPush;

    @SerializedName("changed_user_login")
    @Expose
    private boolean changedUserLogin;
    /**
     * Held in seconds as received; the setter takes seconds too.
     */
    @SerializedName("next_change_user_login")
    @Expose
    private long nextChangeUserLogin;

    @SerializedName("email_confirmed")
    @Expose
    private boolean emailConfirmed;

    @SerializedName("disabled_messages_push")
    @Expose
    private boolean disabledMessagesPush;

    public String getUserBackground() {
        return userBackground;
    }

    public void setUserBackground(String userBackground) {
        this.userBackground = userBackground;
    }

    public Integer getWpisyId() {
        return wpisyId;
    }

    public void setWpisyId(Integer wpisyId) {
        this.wpisyId = wpisyId;
    }

    public Boolean getHidefavusers() {
        return hidefavusers;
    }

    public void setHidefavusers(Boolean hidefavusers) {
        this.hidefavusers = hidefavusers;
    }

    public Boolean getHidefavs() {
        return hidefavs;
    }

    public void setHidefavs(Boolean hidefavs) {
        this.hidefavs = hidefavs;
    }

    @SerializedName("history_disabled")
    @Expose
    private boolean historyDisabled;

    /**
     * Returns the primitive autoboxed, so never null, while the setter unboxes its argument and
     * throws NullPointerException on null.
     */
    public Boolean getDisabledWpisyPush() {
        return disabledWpisyPush;
    }

    public void setDisabledWpisyPush(Boolean disabledWpisyPush) {
        this.disabledWpisyPush = disabledWpisyPush;
    }

    public Boolean getDisabledNewquizPush() {
        return disabledNewquizPush;
    }

    public void setDisabledNewquizPush(Boolean disabledNewquizPush) {
        this.disabledNewquizPush = disabledNewquizPush;
    }

    public Boolean getDisabledCommentPush() {
        return disabledCommentPush;
    }

    public void setDisabledCommentPush(Boolean disabledCommentPush) {
        this.disabledCommentPush = disabledCommentPush;
    }

    public Boolean getDisabledObservePush() {
        return disabledObservePush;
    }

    public void setDisabledObservePush(Boolean disabledObservePush) {
        this.disabledObservePush = disabledObservePush;
    }

    public Boolean getDisabledAchivesPush() {
        return disabledAchivesPush;
    }

    public void setDisabledAchivesPush(Boolean disabledAchivesPush) {
        this.disabledAchivesPush = disabledAchivesPush;
    }

    /**
     * True while the next allowed login change lies ahead: seconds are scaled to milliseconds and
     * compared with the clock, so it turns false by itself once that moment passes, without any
     * setter call.
     */
    public boolean isChangedUserLogin() {
        return nextChangeUserLogin*1000 > System.currentTimeMillis();
    }

    /**
     * Scales to milliseconds to match System.currentTimeMillis, e.g. 1500 s becomes 1,500,000 ms.
     */
    public long getNextChangeUserLogin() {
        return nextChangeUserLogin*1000;
    }


    public void setChangedUserLogin(boolean changedUserLogin) {
        this.changedUserLogin = changedUserLogin;
    }

    public boolean isEmailConfirmed() {
        return emailConfirmed;
    }

    public void setEmailConfirmed(boolean emailConfirmed) {
        this.emailConfirmed = emailConfirmed;
    }

    public boolean isHistoryDisabled() {
        return historyDisabled;
    }

    public void setHistoryDisabled(boolean historyDisabled) {
        this.historyDisabled = historyDisabled;
    }

    /**
     * Takes seconds, matching the raw JSON value, not the milliseconds the getter returns.
     */
    public void setNextChangeUserLogin(long nextChangeUserLogin) {
        this.nextChangeUserLogin = nextChangeUserLogin;
    }

    public boolean getDisabledMessagesPush() {
        return disabledMessagesPush;
    }

    public void setDisabledMessagesPush(boolean disabledMessagesPush) {
        this.disabledMessagesPush = disabledMessagesPush;
    }
}
