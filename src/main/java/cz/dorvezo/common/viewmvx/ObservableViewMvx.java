package cz.dorvezo.common.viewmvx;

/**
 * A view wrapper that reports user interaction to registered listeners.
 */
public interface ObservableViewMvx<ListenerType> {

	/**
	 * The listener is told of user interaction until it is unregistered.
	 */
	void registerListener(ListenerType listener);

	void unregisterListener(ListenerType listener);
}
