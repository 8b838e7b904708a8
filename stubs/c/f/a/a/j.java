/* Stand-in for the OneDrive SDK's account authenticator (a sign-in service that can't be had): it
   only carries the client id (d) and the scopes (e). */
package c.f.a.a;

public abstract class j {
    public abstract String d();

    public abstract String[] e();
}
