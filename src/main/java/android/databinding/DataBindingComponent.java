package android.databinding;

/**
 * The binding component that the data-binding build normally generates; the app's bindings use
 * no binding adapters, so it is empty.
 */
public interface DataBindingComponent {
}
