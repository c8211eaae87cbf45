package ralrarex.android.m3d4.util3d;

/** A point or direction in 3D (GameForm only keeps two spare ones). */
public class Vector3D {
}
