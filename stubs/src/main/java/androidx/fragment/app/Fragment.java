package androidx.fragment.app;

/**
 * Stand-in for androidx.fragment's Fragment (not served by the registries reachable here).
 * DGRouter only checks whether a router value is a Fragment.
 */
public class Fragment {
}
