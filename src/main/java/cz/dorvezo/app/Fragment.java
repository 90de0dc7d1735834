package cz.dorvezo.app;

import android.content.Context;

import androidx.annotation.NonNull;

import cz.dorvezo.injector.Injector;

/**
 * Base of the application's fragments: gets its dependencies from the {@link Injector}.
 */
public class Fragment extends androidx.fragment.app.Fragment {
    @Override
    public void onAttach(@NonNull Context context) {
        // Injected on attach, the first callback a restored fragment gets too, before onCreate and
        // onCreateView read the injected fields.
        Injector injector = Injector.instance();
        // Without an injector the injected fields stay null.
        if (injector != null)
            injector.inject(this);
        super.onAttach(context);
    }
}
