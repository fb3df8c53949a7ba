package pl.raldavel.samequizy;

/**
 * Gson model of an achievement; achived tells whether the signed-in user has earned it.
 */
public class Achive {

    private String image;
    private String desc;
    private boolean achived;
    private boolean special;

    public String getImage() {
        return image;
    }

    public String getDesc() {
        return desc;
    }

    public boolean isAchived() {
        return achived;
    }

    public boolean isSpecial() {
        return special;
    }
}
