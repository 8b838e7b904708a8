package c.c.a.a.b;
public class f_2 { public static f_2 a() { return new f_2(); } public int b(android.content.Context c) { return 0; } public boolean c(int i) { return false; } public android.app.Dialog a(android.app.Activity a, int b, int c) { return null; } }
