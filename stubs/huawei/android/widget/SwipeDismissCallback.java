// Stands in for the device vendor's framework SwipeDismissCallback: implemented by adapters whose items can
// be swiped away; it asks nothing of them on this device.
package huawei.android.widget;

public interface SwipeDismissCallback {
}
