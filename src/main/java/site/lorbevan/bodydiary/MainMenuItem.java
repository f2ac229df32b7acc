package site.lorbevan.bodydiary;

/**
 * One tile of the main screen: its name and image.
 */
public class MainMenuItem {
    private String name;
    private int imageId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }
}
