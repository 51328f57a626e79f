package androidx.databinding;

/**
 * Generated per app by the data binding compiler: one getter per class with instance binding
 * adapters. The app has none, so the interface is empty.
 */
public interface DataBindingComponent {
}
