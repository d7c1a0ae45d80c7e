package jp.garbetia.halnablue.csveditor;

import androidx.fragment.app.Fragment;

/**
 * isResumedTracked() is false until onResume() runs. After that it follows whichever of
 * onResume() and onPause() ran last.
 */
public abstract class ResumeTrackingFragment extends Fragment {
    private boolean resumed = false;

    protected boolean isResumedTracked() {
        return resumed;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }
}
