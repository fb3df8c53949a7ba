/*
 * Carries one user as Gson reads it from the API: id, nickname, avatar and follower count. Every
 * field except the follower count has a setter, so rows can be built or changed locally.
 */
package pl.raldavel.samequizy;

/**
 * Gson model of a user row (ranking, favourites, search, blacklist).
 */
public class FavUser {

    private Integer id;
    private String nickname;
    private String avatar;
    private Integer followers;

    public FavUser() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public Integer getFollowers() {
        return followers;
    }
}
