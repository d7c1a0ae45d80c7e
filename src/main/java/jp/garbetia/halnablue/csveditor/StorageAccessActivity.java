/*
 * Performs document reads and writes for subclasses, running them at once when permission is
 * already held and otherwise queueing them until the user grants storage access. Queued work lives
 * in pendingCallbacks, and awaitingResult keeps a single access request open however many
 * operations queue up. When onActivityResult receives request 3001, it persists any grant, runs
 * every queued callback with the granted tree or null, then clears the queue and the flag. Results
 * reach the caller's callback either synchronously or after the access screen closes.
 */
package jp.garbetia.halnablue.csveditor;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;
import java.util.List;

public abstract class StorageAccessActivity extends AppCompatActivity {
    /**
     * A queued work item; it receives the granted tree document, or null when access was refused.
     */
    private interface PendingCallback {
        void onPending(DocumentFile documentDirectory);
    }

    private List<PendingCallback> pendingCallbacks = new ArrayList<>();
    private boolean awaitingResult = false;

    /**
     * Launches at most one access request at a time; later calls only add to the queue until a
     * 3001 result resets the flag.
     */
    private void requestAccess() {
        if (!awaitingResult) {
            SafUtils.requestStorageAccess(StorageAccessActivity.this);
            awaitingResult = true;
        }
    }

    public interface AccessCallback {
        void onAccessResult(DocumentFile documentDirectory);
    }

    public interface DocumentCallback {
        void onWritten(DocumentFile file);
    }

    public interface BytesCallback {
        void onBytes(DocumentFile document, byte[] data);
    }

    public void readFile(
            final DocumentFile document, final BytesCallback callback) {
        if (SafUtils.hasPersistedPermission(StorageAccessActivity.this, document)) {
            byte[] data = SafUtils.readFile(StorageAccessActivity.this, document);
            if (callback != null) {
                callback.onBytes(document, data);
            }
        } else {
            // The queued read does not check its argument. It reads document after the result
            // arrives, and the callback receives whatever SafUtils.readFile returns, which is null
            // on failure.
            pendingCallbacks.add(new PendingCallback() {
                @Override
                public void onPending(DocumentFile directory) {
                    byte[] data = SafUtils.readFile(StorageAccessActivity.this, document);
                    if (callback != null) {
                        callback.onBytes(document, data);
                    }
                }
            });
            requestAccess();
        }
    }

    public void writeFile(
            final DocumentFile document, final byte[] data,
            final DocumentCallback callback) {
        if (SafUtils.hasPersistedPermission(StorageAccessActivity.this, document)) {
            DocumentFile file = SafUtils.writeFile(StorageAccessActivity.this, document, data);
            if (callback != null) {
                callback.onWritten(file);
            }
        } else {
            pendingCallbacks.add(new PendingCallback() {
                @Override
                public void onPending(DocumentFile directory) {
                    DocumentFile file = SafUtils.writeFile(StorageAccessActivity.this, document, data);
                    if (callback != null) {
                        callback.onWritten(file);
                    }
                }
            });
            requestAccess();
        }
    }

    public void writeChildFile(
            final DocumentFile directory, final String name, final byte[] data,
            final DocumentCallback callback) {
        // Permission is checked on the parent directory, not on the child that will be written.
        if (SafUtils.hasPersistedPermission(StorageAccessActivity.this, directory)) {
            DocumentFile file = SafUtils.writeChildFile(StorageAccessActivity.this, directory, name, data);
            if (callback != null) {
                callback.onWritten(file);
            }
        } else {
            pendingCallbacks.add(new PendingCallback() {
                @Override
                public void onPending(DocumentFile grantedDocument) {
                    DocumentFile file = SafUtils.writeChildFile(
                            StorageAccessActivity.this, directory, name, data);
                    if (callback != null) {
                        callback.onWritten(file);
                    }
                }
            });
            requestAccess();
        }
    }



    public void requestStorageAccess(final AccessCallback callback) {
        // Without a removable volume root there is nothing to ask for, so the callback gets null
        // at once.
        if (!SafUtils.hasRemovableStorage(StorageAccessActivity.this)) {
            // callback is called here without a null check, unlike in the queued path, so it must
            // not be null.
            callback.onAccessResult(null);
            return;
        }

        DocumentFile existingDocument = SafUtils.findFirstGrantedDocument(StorageAccessActivity.this);
        if (existingDocument != null) {
            callback.onAccessResult(existingDocument);
        } else {
            pendingCallbacks.add(new PendingCallback() {
                @Override
                public void onPending(DocumentFile defaultDocument) {
                    // Looks the grant up again instead of using the argument. This works because
                    // onActivityResult persists the new grant before running the queue.
                    DocumentFile document = SafUtils.findFirstGrantedDocument(StorageAccessActivity.this);
                    if (callback != null) {
                        callback.onAccessResult(document);
                    }
                }
            });

            requestAccess();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On cancel the queued work still runs, with null, so every caller
        // hears back.
        if (resultCode != RESULT_OK) {
            if (requestCode == 3001) {
                for (PendingCallback callback : pendingCallbacks) {
                    callback.onPending(null);
                }
            }
        } else {
            if (requestCode == 3001) {
                // Persisted before any callback runs, so the queued work sees the new grant.
                SafUtils.persistIntentPermission(getApplicationContext(), data);
                for (PendingCallback callback : pendingCallbacks) {
                    // Each callback receives its own DocumentFile built from the returned tree
                    // URI.
                    callback.onPending(DocumentFile.fromTreeUri(StorageAccessActivity.this, data.getData()));
                }
            }
        }

        // The queue and the flag are reset after each access result, so each queued callback runs
        // at most once. Results for other requests leave them waiting.
        if (requestCode == 3001) {
            pendingCallbacks.clear();
            awaitingResult = false;
        }
    }
}
