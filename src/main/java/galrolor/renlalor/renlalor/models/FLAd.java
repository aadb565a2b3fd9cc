package galrolor.renlalor.renlalor.models;

/**
 * Ad slot in the timeline list. It holds no data: the adapter shows a banner cell for it.
 */
public class FLAd {
}
