/*
 * Plain bean of four private strings with accessors. Gson reads and writes the private fields
 * directly, so the field names are the JSON keys.
 */
package global.smartalbum.NewSplash;

/**
 * One promoted app of the home screen's feed; saved as JSON with Gson.
 */
public class AppInfo {
    private String name;
    private String link;
    private String subtitle;
    private String iconUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
