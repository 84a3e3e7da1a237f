package app.lifecycle;

import android.util.Log;

import c.j.c.e_2;

/**
 * Every callback only writes to the debug log; nothing is rethrown or retried.
 */
public class LoggingCallback implements c.j.c.c_2 {

    @Override
    public void a(int i) {
        Log.d("onWarning", "");
    }

    @Override
    public void b(e_2 e) {
        Log.d("onError:", "code:" + e.a + ", msg:" + e.b + ", detail:" + e.c);
    }

    @Override
    public void c(Object o) {
        Log.d("onComplete", "");
    }

    @Override
    public void onCancel() {
        Log.d("onCancel", "");
    }
}
