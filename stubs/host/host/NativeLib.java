package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the app's native library (libglndkwrapper with libc++_shared: the face renderer and
 * the native UI), which is not rebuilt here. The Shadow* classes beside this one take the place of
 * every native method of com.syvara; each records its call with its arguments in their declared
 * positions, here, where the start and the tests read them.
 */
public final class NativeLib {
    private static final List<Object[]> calls = new ArrayList<Object[]>();
    private static int lastProcessframe = 0;

    private NativeLib() {
    }

    static synchronized int record(int result, String name, Object... args) {
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
        NativeLib.class.notifyAll();
        return result;
    }

    static synchronized int processframe(byte[] frame, int width, int height, int mode, int rotation) {
        int face = 0;
        for (byte b : frame) {
            if (b != 0) {
                face = 1;
                break;
            }
        }
        lastProcessframe = face;
        return record(face, "processframe", frame, width, height, mode, rotation);
    }

    static synchronized int lastProcessframe() {
        return lastProcessframe;
    }

    /** The arguments of each recorded call of that name, oldest first. */
    public static synchronized List<Object[]> calls(String name) {
        List<Object[]> found = new ArrayList<Object[]>();
        for (Object[] call : calls) {
            if (call[0].equals(name))
                found.add(Arrays.copyOfRange(call, 1, call.length));
        }
        return found;
    }

    /** Waits up to timeoutMs for at least count calls of that name; returns their arguments. */
    public static synchronized List<Object[]> await(String name, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (calls(name).size() < count && System.currentTimeMillis() < end)
            NativeLib.class.wait(Math.max(1, end - System.currentTimeMillis()));
        return calls(name);
    }

    public static synchronized void clear() {
        calls.clear();
        lastProcessframe = 0;
    }
}
