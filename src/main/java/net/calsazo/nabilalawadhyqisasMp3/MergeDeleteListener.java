/*
 * Receives the outcome of deleting a merged cache file, keeping the service and the file's path,
 * and ignores the result.
 */
package net.calsazo.nabilalawadhyqisasMp3;

final class MergeDeleteListener implements FileDeleteTask.FileDeleteListener {

    final AudioCacheService service;
    final String path;

    MergeDeleteListener(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public void onComplete(boolean result) {
        // Ignore result
    }
}
