package jp.garbetia.halnablue.csveditor;

/**
 * isResumed is false until z() runs. After that it follows whichever of z() and y() ran last.
 */
public abstract class ResumeTrackingFragment extends androidx.g.a.d {
    private boolean resumed = false;

    protected boolean isResumed() {
        return resumed;
    }

    @Override
    public void y() {
        super.y();
        resumed = false;
    }

    @Override
    public void z() {
        super.z();
        resumed = true;
    }
}
