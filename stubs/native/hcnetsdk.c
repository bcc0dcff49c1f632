/*
 * Stand-in for the native "hcnetsdk" library of the vendor's HikVision network SDK, which no
 * package registry serves; used so the project's JNA binding loads and runs. It plays no sound:
 * it only remembers which preview handle has its sound open.
 */

/* Handle of the preview whose sound is open, -1 for none; tests read it through JNA. */
int hcnetsdk_sound_handle = -1;

/* Returns 0 (FALSE) for a negative handle, else records the handle and returns 1 (TRUE). */
int NET_DVR_OpenSound(int lRealHandle)
{
    if (lRealHandle < 0) {
        return 0;
    }
    hcnetsdk_sound_handle = lRealHandle;
    return 1;
}
