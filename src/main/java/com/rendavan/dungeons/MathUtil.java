/*
 * Static helpers for 2D and 3D vectors, quaternions, column-major matrices through
 * android.opengl.Matrix, random values and ray hit tests. The random helpers share one Random.
 * multiplyMatrixChain keeps its intermediate in a shared scratch matrix. jitterXY and jitterVector
 * return the same shared Vector3, so callers must copy it before calling either again.
 */
package com.rendavan.dungeons;

import android.opengl.Matrix;

import java.util.Random;

abstract class MathUtil
{
    private static float[] scratchMatrix = new float[16];
    private static Vector3 tmpVector = new Vector3();

    static void rotateZ(float angle, float[] out)
    {
        // Matrix.rotateM takes the angle in degrees and post-multiplies out by a rotation about z.
        Matrix.rotateM(out, 0, angle, 0, 0, 1);
    }

    /**
     * Each axis must differ by strictly less than 0.001; a gap of exactly 0.001 counts as not
     * near.
     */
    static boolean isNear(float x1, float y1, float z1, float x2, float y2, float z2)
    {
        return (x1 > x2 - 0.001f && x1 < x2 + 0.001f &&
                y1 > y2 - 0.001f && y1 < y2 + 0.001f &&
                z1 > z2 - 0.001f && z1 < z2 + 0.001f);
    }

    static void setRotationTranslation(float qx, float qy, float qz, float qw, float tx, float ty, float tz, float[] out)
    {
        // quatToMatrix zeroes the translation, so the translation must be written after it, into
        // column-major slots 12 to 14.
        MathUtil.quatToMatrix(qx, qy, qz, qw, out);
        out[12] = tx;
        out[13] = ty;
        out[14] = tz;
    }

    static Vector3 jitterXY(float x, float y, float z, float radius)
    {
        // randomSigned gives an offset in [-radius, radius).
        tmpVector.x = x + MathUtil.randomSigned(radius);
        tmpVector.y = y + MathUtil.randomSigned(radius);
        tmpVector.z = z;
        return tmpVector;
    }

    static Vector3 jitterVector(float x, float y, float z, float ax, float ay)
    {
        tmpVector.x = x + MathUtil.randomSigned(ax);
        tmpVector.y = y + MathUtil.randomSigned(ay);
        tmpVector.z = z;
        return tmpVector;
    }

    /**
     * Multiplies by the reciprocal length; a zero vector yields NaN. out may be v itself.
     */
    static void normalize2(float[] v, float[] out)
    {
        float length = (float)(1.0/Math.sqrt(v[0]*v[0] + v[1]*v[1]));
        out[0] = v[0] * length;
        out[1] = v[1] * length;
    }

    static void rotate2(float[] v, float angle)
    {
        // Counter-clockwise by angle in radians, in place; x and y are copied because v[0] changes
        // before v[1] is computed.
        float c = (float)Math.cos(angle);
        float s = (float)Math.sin(angle);
        float x = v[0];
        float y = v[1];
        v[0] = x*c - y*s;
        v[1] = x*s + y*c;
    }

    /**
     * out must not share storage with a or b, since later components read values already
     * overwritten.
     */
    static void cross(float[] a, float[] b, float[] out)
    {
        out[0] = a[1]*b[2] - a[2]*b[1];
        out[1] = a[2]*b[0] - a[0]*b[2];
        out[2] = a[0]*b[1] - a[1]*b[0];
    }

    static void crossNormalized(float[] a, float[] b, float[] out)
    {
        out[0] = a[1]*b[2] - a[2]*b[1];
        out[1] = a[2]*b[0] - a[0]*b[2];
        out[2] = a[0]*b[1] - a[1]*b[0];

        // Parallel or zero inputs give zero length, so the components become NaN.
        double length = 1.0/Math.sqrt(out[0]*out[0] + out[1]*out[1] + out[2]*out[2]);
        out[0] *= length;
        out[1] *= length;
        out[2] *= length;
    }

    static void normalize3(float[] v, float[] out)
    {
        float length = (float)(1.0/Math.sqrt(v[0]*v[0] + v[1]*v[1] + v[2]*v[2]));
        out[0] = v[0] * length;
        out[1] = v[1] * length;
        out[2] = v[2] * length;
    }

    static float smoothLerp(float v1, float v2, float alpha)
    {
        // Cosine easing: alpha 0 gives v1, 1 gives v2, 0.5 gives the midpoint, with zero slope at
        // both ends.
        alpha = (1 - (float)Math.cos(alpha * Math.PI)) * 0.5f;
        return (1 - alpha)*v1 + alpha*v2;
    }

    /**
     * Angle in radians; the output order is x, y, z, w, and it is a unit quaternion only for a
     * unit axis.
     */
    static void axisAngleToQuat(float ax, float ay, float az, float angle, float[] out)
    {
        float s = (float)Math.sin(angle/2);
        float c = (float)Math.cos(angle/2);

        out[0] = ax*s;
        out[1] = ay*s;
        out[2] = az*s;
        out[3] = c;
    }

    static float[] randomFloats(int seed, int count)
    {
        float[] floats = new float[count];
        // Has its own seeded generator, so the same seed always gives the same floats, apart from
        // the shared random.
        Random rand = new Random(seed);
        for (int i = 0; i < count; i++)
        {
            floats[i] = rand.nextFloat();
        }
        return floats;
    }

    static int nextPowerOfTwo(int n)
    {
        // Smallest power of two at or above n: 5 gives 4 shifted to 8, and 8 gives 8. n of 1 or
        // less gives 1; above 2^30 the shift overflows.
        return n > 1 ? Integer.highestOneBit(n - 1) << 1 : 1;
    }

    static void buildBasis(float[] forward, float[] u, float[] v)
    {
        float[] w = {0, 0, 0};
        // The helper axis must not be nearly parallel to forward, so z is used unless forward's z
        // lies beyond ±0.9, then y with the opposite sign.
        if (forward[2] > -0.9f && forward[2] < 0.9f)
        {
            w[2] = 1;
        }
        else if (forward[2] > 0)
        {
            w[1] = -1;
        }
        else
        {
            w[1] = 1;
        }
        MathUtil.crossNormalized(forward, w, u);
        // u and v are perpendicular to forward; v has unit length when forward does.
        MathUtil.cross(u, forward, v);
    }

    static void invertMatrix(float[] m, float[] res)
    {
        Matrix.invertM(res, 0, m, 0);
    }

    static void multiplyMatrix(float[] m1, float[] m2, float[] result)
    {
        // result = m2·m1, so m1 is applied first to column vectors.
        Matrix.multiplyMM(result, 0, m2, 0, m1, 0);
    }

    static void multiplyMatrixChain(float[] m1, float[] m2, float[] m3, float[] result)
    {
        // result = m3·m2·m1, built in the shared scratchMatrix.
        Matrix.multiplyMM(scratchMatrix, 0, m3, 0, m2, 0);
        Matrix.multiplyMM(result, 0, scratchMatrix, 0, m1, 0);
    }

    static void multiplyQuat(float qx1, float qy1, float qz1, float qw1, float qx2, float qy2, float qz2, float qw2, float[] result)
    {
        // Hamilton product q2·q1, renormalized afterward; a zero product divides by zero.
        result[0] = qw2*qx1 + qx2*qw1 + qy2*qz1 - qz2*qy1;
        result[1] = qw2*qy1 + qy2*qw1 + qz2*qx1 - qx2*qz1;
        result[2] = qw2*qz1 + qz2*qw1 + qx2*qy1 - qy2*qx1;
        result[3] = qw2*qw1 - qx2*qx1 - qy2*qy1 - qz2*qz1;

        float qLength = (float)Math.sqrt(result[0]*result[0] + result[1]*result[1] + result[2]*result[2] + result[3]*result[3]);
        result[0] /= qLength;
        result[1] /= qLength;
        result[2] /= qLength;
        result[3] /= qLength;
    }

    static void quatRotate2D(float[] v1, float[] q, float[] v2)
    {
        // Reads only q's z and w and rotates by twice the half-angle they encode: with w = cos θ
        // and z = sin θ, v1 turns by 2θ.
        float qx = q[2], qy = -q[2], qw = q[3];
        float x = v1[0], y = v1[1];
        float qix = qw*x - qx*y, qiy = y*qw + qx*x;
        v2[0] = qix*qw + qiy*qy;
        v2[1] = qiy*qw - qix*qy;
    }

    static void multiplyVector(float[] v1, float[] m, float[] v2)
    {
        Matrix.multiplyMV(v2, 0, m, 0, v1, 0);
    }

    static void rotateVectorByQuat(float vx, float vy, float vz, float qx, float qy, float qz, float qw, float[] result)
    {
        // Computes q·v, then multiplies by the conjugate; this is a true rotation only for a unit
        // q.
        float nx = -qx, ny = -qy, nz = -qz;

        float ix = qw*vx + qy*vz - qz*vy;
        float iy = qw*vy + qz*vx - qx*vz;
        float iz = qw*vz + qx*vy - qy*vx;
        float iw = -qx*vx - qy*vy - qz*vz;

        result[0] = ix*qw + iw*nx + iy*nz - iz*ny;
        result[1] = iy*qw + iw*ny + iz*nx - ix*nz;
        result[2] = iz*qw + iw*nz + ix*ny - iy*nx;
    }

    static void transformPoint3(float[] point, float[] matrix, float[] result)
    {
        // Applies only the upper-left 3×3 of the column-major matrix, so translation is ignored;
        // result must not be point.
        result[0] = point[0]*matrix[0] + point[1]*matrix[4] + point[2]*matrix[8];
        result[1] = point[0]*matrix[1] + point[1]*matrix[5] + point[2]*matrix[9];
        result[2] = point[0]*matrix[2] + point[1]*matrix[6] + point[2]*matrix[10];
    }

    static float randomSigned(float scale)
    {
        // nextFloat lies in [0, 1), which maps to [-scale, scale).
        return scale*(random.nextFloat() - 0.5f)*2;
    }

    static float randomUpTo(float max)
    {
        return max*random.nextFloat();
    }

    static void quatToMatrix(float x, float y, float z, float w, float[] m)
    {
        // Expects a unit quaternion and writes column-major rotation with zero translation.
        float xx = x*x, xy = x*y, xz = x*z, xw = x*w;
        float yy = y*y, yz = y*z, yw = y*w;
        float zz = z*z, zw = z*w;

        m[0] = 1 - 2 * (yy + zz);
        m[1] = 2 * (xy + zw);
        m[2] = 2 * (xz - yw);
        m[3] = 0;

        m[4] = 2 * (xy - zw);
        m[5] = 1 - 2 * (xx + zz);
        m[6] = 2 * (yz + xw);
        m[7] = 0;

        m[8] = 2 * (xz + yw);
        m[9] = 2 * (yz - xw);
        m[10] = 1 - 2 * (xx + yy);
        m[11] = 0;

        m[12] = 0;
        m[13] = 0;
        m[14] = 0;
        m[15] = 1;
    }

    static int randomIntUpTo(int max)
    {
        // 0 to max inclusive; max below 0 makes nextInt throw IllegalArgumentException.
        return random.nextInt(max + 1);
    }

    static int randomIntInRange(int min, int max)
    {
        // Inclusive range: 3 to 5 becomes 3 + nextInt(3). When max ≤ min, max is returned.
        return max > min ? min + random.nextInt(max - min + 1) : max;
    }

    static int randomPercent()
    {
        return random.nextInt(101);
    }

    static float randomFloatInRange(float min, float max)
    {
        // [min, max); when max ≤ min, max is returned.
        return max > min ? min + (max - min)*random.nextFloat() : max;
    }

    static void applyJitter(float[] v1, float scale, float length, float[] v2)
    {
        float[] u = {0, 0, 0}, vic;
        float[] w = {0, 0, 0};
        vic = w;
        MathUtil.buildBasis(v1, u, vic);
        // r covers half a turn; the sign of dot supplies the other half.
        float r = MathUtil.randomUpTo((float) Math.PI);
        float dot = MathUtil.randomSigned(scale);
        float uDot = dot*(float)Math.cos(r);
        float vicDot = dot*(float)Math.sin(r);
        // Tilts v1 sideways by up to scale within the u/vic plane, then normalizes and rescales to
        // length.
        v2[0] = v1[0] + uDot*u[0] + vicDot*vic[0];
        v2[1] = v1[1] + uDot*u[1] + vicDot*vic[1];
        v2[2] = v1[2] + uDot*u[2] + vicDot*vic[2];
        MathUtil.normalize3(v2, v2);
        v2[0] *= length;
        v2[1] *= length;
        v2[2] *= length;
    }

    /**
     * Returns the ray parameter of the hit on the rectangle, 0 if the origin lies inside, -1 on a miss.
     */
    static float rayRectHit(float x1, float y1, float x2, float y2, float hx, float hy, float dx, float dy)
    {
        boolean sideX = false;
        boolean sideY = false;
        float coordX = 0;
        float coordY = 0;

        // Assumes x1 ≤ x2 and y1 ≤ y2; only the nearer edge on each axis can be entered first from
        // outside.
        if (hx < x1)
        {
            sideX = true;
            coordX = x1;
        }
        else
        if (hx > x2)
        {
            sideX = true;
            coordX = x2;
        }

        if (hy < y1)
        {
            sideY = true;
            coordY = y1;
        }
        else
        if (hy > y2)
        {
            sideY = true;
            coordY = y2;
        }

        if (!sideX && !sideY)
        {
            return 0;
        }

        //hit on the nearer x edge
        if (sideX && dx != 0)
        {
            // Example: with rect 0..10 square, origin (-5,5) and direction (1,0), t is 5 and y is
            // 5, inside, so 5 is returned.
            float t = (coordX - hx)/dx;
            // Negative t is a hit behind the origin, so it is rejected.
            if (t >= 0)
            {
                float intersect = hy + dy *t;
                if (intersect >= y1 && intersect <= y2)
                {
                    return t;
                }
            }
        }

        //hit on the nearer y edge
        if (sideY && dy != 0)
        {
            float t = (coordY - hy)/dy;
            if (t >= 0)
            {
                float intersect = hx + dx *t;
                if (intersect >= x1 && intersect <= x2)
                {
                    return t;
                }
            }
        }

        return -1;
    }

    /**
     * Returns the ray parameter of the hit on the box, 0 if the origin lies inside, -1 on a miss.
     */
    static float rayBoxHit(float x1, float y1, float z1, float x2, float y2, float z2, float hx, float hy, float hz, float dx, float dy, float dz)
    {
        boolean sideX = false;
        boolean sideY = false;
        boolean sideZ = false;
        float coordX = 0;
        float coordY = 0;
        float coordZ = 0;

        // Same scheme as rayRectHit with a third axis; z is tested first, then x and y.
        if (hx < x1)
        {
            sideX = true;
            coordX = x1;
        }
        else
        if (hx > x2)
        {
            sideX = true;
            coordX = x2;
        }

        if (hy < y1)
        {
            sideY = true;
            coordY = y1;
        }
        else
        if (hy > y2)
        {
            sideY = true;
            coordY = y2;
        }

        if (hz < z1)
        {
            sideZ = true;
            coordZ = z1;
        }
        else
        if (hz > z2)
        {
            sideZ = true;
            coordZ = z2;
        }

        if (!sideX && !sideY && !sideZ)
        {
            return 0;
        }

        //hit on the nearer z face
        if (sideZ && dz != 0)
        {
            float t = (coordZ - hz)/dz;
            if (t >= 0)
            {
                float ix = hx + dx *t, iy = hy + dy *t;
                if (ix >= x1 && ix <= x2 && iy >= y1 && iy <= y2)
                {
                    return t;
                }
            }
        }

        //hit on the nearer x face
        if (sideX && dx != 0)
        {
            float t = (coordX - hx)/dx;
            if (t >= 0)
            {
                float iy = hy + dy *t, iz = hz + dz *t;
                if (iy >= y1 && iy <= y2 && iz >= z1 && iz <= z2)
                {
                    return t;
                }
            }
        }

        //hit on the nearer y face
        if (sideY && dy != 0)
        {
            float t = (coordY - hy)/dy;
            if (t >= 0)
            {
                float ix = hx + dx *t, iz = hz + dz *t;
                if (ix >= x1 && ix <= x2 && iz >= z1 && iz <= z2)
                {
                    return t;
                }
            }
        }

        return -1;
    }

    static float rayPlaneHit(float px, float py, float pz, float d, float nx, float ny, float nz)
    {
        // Treats (px,py,pz) as a direction from the coordinate origin and solves n·(t·p) + d = 0.
        float dot = px*nx + py*ny + pz*nz;
        if (dot != 0)
        {
            float t = -d/dot;
            if (t >= 0)
            {
                return t;
            }
        }

        return -1;
    }

    /**
     * The plane is normal . p + d = 0, the ray starts at origin and runs along dir. Returns -1 when
     * the direction is parallel or the hit lies behind.
     */
    static float rayPlaneHitGeneral(float normalX, float normalY, float normalZ, float d, float originX, float originY, float originZ, float dirX, float dirY, float dirZ)
    {
        float dot = dirX*normalX + dirY*normalY + dirZ*normalZ;
        if (dot != 0)
        {
            // Example: with plane z = 0, origin z 5 and direction (0,0,-1), dot is -1 and t =
            // -(5)/-1 = 5.
            float t = -(normalX*originX + normalY*originY + normalZ*originZ + d) / dot;
            if (t >= 0)
            {
                return t;
            }
        }

        return -1;
    }

    static float raySphereHit(float x, float y, float z, float r, float hx, float hy, float hz, float dx, float dy, float dz)
    {
        double p1 = hx - x;
        double p2 = hy - y;
        double p3 = hz - z;
        float a = dx * dx + dy * dy + dz * dz;
        // b is half the linear coefficient, so the discriminant is b² − a·c.
        double b = dx *p1 + dy *p2 + dz *p3;
        double c = p1 * p1 + p2 * p2 + p3 * p3 - r*r;

        double d = b * b - a*c;
        // A band of ±0.001 around zero counts as a tangent with one root.
        if (d < -0.001)
        {
            return -1;
        }
        else
        if (d > 0.001)
        {
            double sq = Math.sqrt(d);

            // Example: with a unit sphere at the origin, origin z -5 and direction (0,0,1), a = 1,
            // b = -5, c = 24 and d = 1, so the roots are 6 and 4 and 4 is returned.
            float t1 = (float)(((-b) + sq) / a);
            float t2 = (float)(((-b) - sq) / a);

            if (t1 > t2)
            {
                float tmp = t1;
                t1 = t2;
                t2 = tmp;
            }

            if (t1 > 0)
            {
                return t1;
            }
            // A negative t1 with a positive t2 means the origin is inside, so the exit distance is
            // returned.
            if (t2 > 0)
            {
                return t2;
            }
            return -1;
        }
        else
        {
            float t1 = (float)((-b) / a);
            if (t1 < 0)
            {
                return -1;
            }
            return t1;
        }
    }

    static void halfAngleQuat(float cosAngle, float sinAngle, float[] out)
    {
        float w, z;
        // Half-angle identities give w = cos(θ/2) and z = sin(θ/2) about z. Each branch takes the
        // square root of the larger term so it never divides by a small value. Example: cos 0 and
        // sin 1 give 0.7071 for both.
        if (cosAngle >= 0)
        {
            w = (float)Math.sqrt((cosAngle + 1) / 2);
            z = sinAngle / (2 * w);
        }
        else
        {
            z = (float)Math.sqrt((1 - cosAngle) / 2);
            w = sinAngle / (2 * z);
        }

        out[0] = 0;
        out[1] = 0;
        out[2] = z;
        out[3] = w;
    }

    /**
     * Shared by every random helper above except randomFloats.
     */
    private static final Random random = new Random();
}
