package Notification;

public class InterceptionManager {

    private static Interceptor out; // System.out interceptor.
    private static Interceptor err; // System.err interceptor.

    private static InterceptionManager manager = null;

    private InterceptionManager(){}

    /**
     * Static method to have single instance of InterceptionManager.
     *
     * @return singleton instance of InterceptionManager
     */
    public static synchronized InterceptionManager getInstance()
    {
        if( null == manager ) {
            manager = new InterceptionManager();
            out = new Interceptor(System.out);
            out.attachOut();
            err = new Interceptor(System.err);
            err.attachErr();
        }

        return manager;
    }

    /**
     * Add listener to notification chain.
     *
     * @param note notifier instance.
     */
    public void addNotifier(Notifier note)
    {
        out.addNotifier(note);
        err.addNotifier(note);
    }

    /**
     * Remove listener from notification chain.
     *
     * @param note notifier instance.
     */
    public void removeNotifier(Notifier note)
    {
        out.removeNotifier(note);
        err.removeNotifier(note);
    }

    /**
     * Finalizer for InterceptionManager class.
     * @throws Throwable
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
