package net.calsazo.nabilalawadhyqisasMp3;

/**
 * The binder a service returns from onBind; clients call serviceRef.get() on it.
 */
public class LocalBinder<S> extends ServiceBinder<S> {

    public LocalBinder(S service) {
        super(service);
    }
}
