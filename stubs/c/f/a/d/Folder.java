/* Stand-in for the OneDrive SDK's folder facet of an item (a cloud service that can't be had). */
package c.f.a.d;

public class Folder {
    public Integer childCount;
}
