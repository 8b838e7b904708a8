/* Stand-in for the OneDrive SDK's query option (a cloud service that can't be had): a name and value
   that the local folder does without. */
package c.f.a.h;

public class c_2 {
    public final String name;
    public final String value;

    public c_2(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
