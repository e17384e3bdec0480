// Stands in for React Native's JNI arrays, which need the app's native libraries: under Robolectric
// Arguments.createArray() gives the Java-only array that Arguments names for unit tests.
package standin;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.WritableArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {
    @Implementation
    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
