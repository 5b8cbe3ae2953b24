/*
 * A static factory that returns a new, empty DeletionRequest.Builder from the Android measurement
 * API.
 */
package app.measurement;

public abstract class DeletionRequestBuilders
{
    public static android.adservices.measurement.DeletionRequest.Builder newDeletionRequestBuilder() {
        return new android.adservices.measurement.DeletionRequest.Builder();
    }
}
