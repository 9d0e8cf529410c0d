/*
 * Provides collision queries for a game object whose shape is a ShapeTest, either one BoxShape or
 * a BoxSet of Boxes. Each query turns a box into a world-space axis-aligned xy rectangle: it
 * applies matrix entries 0, 1, 4 and 5 to the box extents, then adds positionX and positionY. It
 * then passes that rectangle, with z bounds offset by radius, to a MathUtil ray, rectangle or box
 * test. applyPreset edits the pose fields (a four-component rotation plus positionX, positionY and
 * radius), and setPreset rebuilds matrix from them, which is what the queries read. copyTo
 * acquires references through Game.instance, and dispose releases them.
 */
package com.rendavan.dungeons;

import java.io.IOException;

/**
 * Holds one collider's shape, pose, render parts and matrix; the box-based queries return -1 when
 * shape is null or of a ShapeTest kind they do not handle.
 */
class Collider extends Animatable
{
    // --------
    protected void update() { throw new AbstractMethodError(); }
    void onTouch( Cell cell ) { throw new AbstractMethodError(); }

    // --------------------------
    float castShape( float _sx1, float _sy1, float _sz1, float _cx, float _cy, float _cz, float r, float s1, float s2 )
    // --------------------------
    {
        // Delegates to the shape's own findDistance with the current matrix; unlike the box
        // queries below, there is no type check here, so shape must be non-null.
        ShapeTest shape = Collider.this.shape;
        return shape.findDistance( _sx1, _sy1, _sz1, _cx, _cy, _cz, r, s1, s2, matrix );
    }
    // -------------------------------------------------------------------------------
    final float distanceToSegment( float _sx1, float _sy1, float _sx2, float _sy2 )
    // -------------------------------------------------------------------------------
    {
        // Tests the 2D segment (_sx1,_sy1)-(_sx2,_sy2) against the shape's world xy bounds,
        // ignoring z: a BoxShape gives what rayRectHit returns, a BoxSet gives its nearest
        // non-negative hit, and anything else gives -1.
        ShapeTest shape = Collider.this.shape;
        if( shape instanceof BoxShape )
        {
            BoxShape bx = (BoxShape)shape;

            // axis-aligned bounds of the transformed box
            float _m1 = bx.scaleX;
            // Each product is one box extent times one entry of the matrix's first or second
            // column; scaleX and skewX serve as the two x extents and scaleY and skewY as the two
            // y extents, so the corners are (_m3+_m10,_m5+_m11), (_m6+_m10,_m7+_m11),
            // (_m6+_m12,_m7+_m13) and (_m3+_m12,_m5+_m13).
            float _m3 = _m1 * matrix[0],
                  _m5 = _m1 * matrix[1],
                  _m6 = bx.skewX * matrix[0],
                  _m7 = bx.skewX * matrix[1];

            float _m8 = bx.scaleY;
            float _m10= _m8*matrix[4],
                  _m11= _m8*matrix[5],
                  _m12= bx.skewY * matrix[4],
                  _m13= bx.skewY * matrix[5];

            float _xmin, _xmax, _ymin, _ymax;
            // Starts from the first two corners; the swaps are needed because a rotation or
            // negative entry can put the larger value first, and the widening steps below assume
            // min <= max.
            _xmin = _m3+_m10;
            _ymin = _m5+_m11;
            _xmax = _m10+_m6;
            _ymax = _m11+_m7;
            if( _xmax < _xmin )
            {
                float _t = _xmax;
                _xmax = _xmin;
                _xmin = _t;
            }
            if( _ymax < _ymin )
            {
                float _t = _ymax;
                _ymax = _ymin;
                _ymin = _t;
            }

            if( _m6+_m12 < _xmin ) _xmin = _m6+_m12;
            else if( _m6+_m12 > _xmax ) _xmax = _m6+_m12;
            if( _m7+_m13 < _ymin ) _ymin = _m7+_m13;
            else if( _m7+_m13 > _ymax ) _ymax = _m7+_m13;

            // The last two corners can only widen the range. Example: with m0=0, m1=1, m4=-1, m5=0
            // and extents x 0..2, y 0..1, the corners are (0,0), (0,2), (-1,2), (-1,0), giving x
            // -1..0 and y 0..2.
            if( _m3+_m12 < _xmin ) _xmin = _m3+_m12;
            else if( _m3+_m12 > _xmax ) _xmax = _m3+_m12;
            if( _m5+_m13 < _ymin ) _ymin = _m5+_m13;
            else if( _m5+_m13 > _ymax ) _ymax = _m5+_m13;

            // Bounds stay local until positionX and positionY are added here; no translation
            // entries of matrix are read.
            return MathUtil.rayRectHit( _xmin+positionX, _ymin+positionY, _xmax+positionX, _ymax+positionY, _sx1, _sy1, _sx2, _sy2 );
        }
        else if( shape instanceof BoxSet )
        {
            // ms stays -1 until some box reports a hit of zero or more; a later hit replaces it
            // only if nearer, so an empty set returns -1.
            float ms = -1.f;
            for( Box bx: ((BoxSet)shape).boxes )
            {
                // A Box uses minX/maxX and minY/maxY as its two extents per axis; the corner and
                // min/max steps match the BoxShape branch.
                float _m1 = bx.minX;
                float _m3 = _m1 * matrix[0],
                      _m5 = _m1 * matrix[1],
                      _m6 = bx.maxX * matrix[0],
                      _m7 = bx.maxX * matrix[1];

                float _m8 = bx.minY;
                float _m10= _m8*matrix[4],
                      _m11= _m8*matrix[5],
                      _m12= bx.maxY * matrix[4],
                      _m13= bx.maxY * matrix[5];

                float _xmin, _xmax, _ymin, _ymax;
                _xmin = _m3+_m10;
                _ymin = _m5+_m11;
                _xmax = _m10+_m6;
                _ymax = _m11+_m7;
                if( _xmax < _xmin )
                {
                    float _t = _xmax;
                    _xmax = _xmin;
                    _xmin = _t;
                }
                if( _ymax < _ymin )
                {
                    float _t = _ymax;
                    _ymax = _ymin;
                    _ymin = _t;
                }

                if( _m6+_m12 < _xmin ) _xmin = _m6+_m12;
                else if( _m6+_m12 > _xmax ) _xmax = _m6+_m12;
                if( _m7+_m13 < _ymin ) _ymin = _m7+_m13;
                else if( _m7+_m13 > _ymax ) _ymax = _m7+_m13;

                if( _m3+_m12 < _xmin ) _xmin = _m3+_m12;
                else if( _m3+_m12 > _xmax ) _xmax = _m3+_m12;
                if( _m5+_m13 < _ymin ) _ymin = _m5+_m13;
                else if( _m5+_m13 > _ymax ) _ymax = _m5+_m13;

                float t = MathUtil.rayRectHit( _xmin+positionX, _ymin+positionY, _xmax+positionX, _ymax+positionY, _sx1, _sy1, _sx2, _sy2 );
                if( t >= 0.f && (t < ms || ms < 0.f) )
                    ms = t;
            }
            return ms;
        }
        return -1.f;
    }
    // --------------------------------------------------------------------------------
    final float raycastOutside( float _sx1, float _sy1, float _sx2, float _sy2, float x, float y, float z )
    // --------------------------------------------------------------------------------
    {
        // Same segment test as distanceToSegment, but a box whose world xy bounds and z range
        // strictly contain (x,y,z) is left out, so the box around that point does not report a
        // hit.
        ShapeTest shape = Collider.this.shape;
        if( shape instanceof BoxShape )
        {
            BoxShape bx = (BoxShape)shape;

            float _m1 = bx.scaleX;
            float _m3 = _m1 * matrix[0],
                  _m5 = _m1 * matrix[1],
                  _m6 = bx.skewX * matrix[0],
                  _m7 = bx.skewX * matrix[1];

            float _m8 = bx.scaleY;
            float _m10= _m8*matrix[4],
                  _m11= _m8*matrix[5],
                  _m12= bx.skewY * matrix[4],
                  _m13= bx.skewY * matrix[5];

            float _xmin, _xmax, _ymin, _ymax;
            _xmin = _m3+_m10;
            _ymin = _m5+_m11;
            _xmax = _m10+_m6;
            _ymax = _m11+_m7;
            if( _xmax < _xmin )
            {
                float _t = _xmax;
                _xmax = _xmin;
                _xmin = _t;
            }
            if( _ymax < _ymin )
            {
                float _t = _ymax;
                _ymax = _ymin;
                _ymin = _t;
            }

            if( _m6+_m12 < _xmin ) _xmin = _m6+_m12;
            else if( _m6+_m12 > _xmax ) _xmax = _m6+_m12;
            if( _m7+_m13 < _ymin ) _ymin = _m7+_m13;
            else if( _m7+_m13 > _ymax ) _ymax = _m7+_m13;

            if( _m3+_m12 < _xmin ) _xmin = _m3+_m12;
            else if( _m3+_m12 > _xmax ) _xmax = _m3+_m12;
            if( _m5+_m13 < _ymin ) _ymin = _m5+_m13;
            else if( _m5+_m13 > _ymax ) _ymax = _m5+_m13;

            // Bounds are moved to world xy before the containment test so x and y are compared in
            // the same space; z is compared to minZ/maxZ with no offset, and the test is strict,
            // so a point on a face is still raycast.
            _xmin += positionX;
            _xmax += positionX;
            _ymin += positionY;
            _ymax += positionY;

            // a point inside the box is not tested against it
            if( x > _xmin && x < _xmax && y > _ymin && y < _ymax && z > bx.minZ && z < bx.maxZ )
                return -1.f;

            return MathUtil.rayRectHit( _xmin, _ymin, _xmax, _ymax, _sx1, _sy1, _sx2, _sy2 );
        }
        else if( shape instanceof BoxSet )
        {
            float ms = -1.f;
            for( Box bx: ((BoxSet)shape).boxes )
            {
                float _m1 = bx.minX;
                float _m3 = _m1 * matrix[0],
                      _m5 = _m1 * matrix[1],
                      _m6 = bx.maxX * matrix[0],
                      _m7 = bx.maxX * matrix[1];

                float _m8 = bx.minY;
                float _m10= _m8*matrix[4],
                      _m11= _m8*matrix[5],
                      _m12= bx.maxY * matrix[4],
                      _m13= bx.maxY * matrix[5];

                float _xmin, _xmax, _ymin, _ymax;
                _xmin = _m3+_m10;
                _ymin = _m5+_m11;
                _xmax = _m10+_m6;
                _ymax = _m11+_m7;
                if( _xmax < _xmin )
                {
                    float _t = _xmax;
                    _xmax = _xmin;
                    _xmin = _t;
                }
                if( _ymax < _ymin )
                {
                    float _t = _ymax;
                    _ymax = _ymin;
                    _ymin = _t;
                }

                if( _m6+_m12 < _xmin ) _xmin = _m6+_m12;
                else if( _m6+_m12 > _xmax ) _xmax = _m6+_m12;
                if( _m7+_m13 < _ymin ) _ymin = _m7+_m13;
                else if( _m7+_m13 > _ymax ) _ymax = _m7+_m13;

                if( _m3+_m12 < _xmin ) _xmin = _m3+_m12;
                else if( _m3+_m12 > _xmax ) _xmax = _m3+_m12;
                if( _m5+_m13 < _ymin ) _ymin = _m5+_m13;
                else if( _m5+_m13 > _ymax ) _ymax = _m5+_m13;

                _xmin += positionX;
                _xmax += positionX;
                _ymin += positionY;
                _ymax += positionY;

                // A containing box is skipped rather than ending the search, so the remaining
                // boxes can still give the nearest hit.
                if( x > _xmin && x < _xmax && y > _ymin && y < _ymax && z > bx.minZ && z < bx.maxZ )
                    continue;

                float t = MathUtil.rayRectHit( _xmin, _ymin, _xmax, _ymax, _sx1, _sy1, _sx2, _sy2 );
                if( t >= 0.f && (t < ms || ms < 0.f) )
                    ms = t;
            }
            return ms;
        }
        return -1.f;
    }
    // ---------------------------------------------------------------------------------------------------------------------
    final float sweepDistanceWithRadius( float ox, float oy, float oz, float dx, float dy, float dz, float r, float depth )
    // ---------------------------------------------------------------------------------------------------------------------
    {
        // Casts a 3D ray from (ox,oy,oz) along (dx,dy,dz) at the BoxShape's world box, with its z
        // range grown by depth on both sides; a BoxSet or any other shape gives -1.
        ShapeTest shape = Collider.this.shape;
        if( shape instanceof BoxShape )
        {
            BoxShape bx = (BoxShape)shape;

            float _m1 = bx.scaleX;
            float _m3 = _m1 * matrix[0],
                  _m5 = _m1 * matrix[1],
                  _m6 = bx.skewX * matrix[0],
                  _m7 = bx.skewX * matrix[1];

            float _m8 = bx.scaleY;
            float _m10= _m8*matrix[4],
                  _m11= _m8*matrix[5],
                  _m12= bx.skewY * matrix[4],
                  _m13= bx.skewY * matrix[5];

            float _xmin, _xmax, _ymin, _ymax;
            _xmin = _m3+_m10;
            _ymin = _m5+_m11;
            _xmax = _m10+_m6;
            _ymax = _m11+_m7;
            if( _xmax < _xmin )
            {
                float _t = _xmax;
                _xmax = _xmin;
                _xmin = _t;
            }
            if( _ymax < _ymin )
            {
                float _t = _ymax;
                _ymax = _ymin;
                _ymin = _t;
            }

            if( _m6+_m12 < _xmin ) _xmin = _m6+_m12;
            else if( _m6+_m12 > _xmax ) _xmax = _m6+_m12;
            if( _m7+_m13 < _ymin ) _ymin = _m7+_m13;
            else if( _m7+_m13 > _ymax ) _ymax = _m7+_m13;

            if( _m3+_m12 < _xmin ) _xmin = _m3+_m12;
            else if( _m3+_m12 > _xmax ) _xmax = _m3+_m12;
            if( _m5+_m13 < _ymin ) _ymin = _m5+_m13;
            else if( _m5+_m13 > _ymax ) _ymax = _m5+_m13;

            float mz = bx.minZ;
            float Mz = bx.maxZ;

            // Example: minZ=0, maxZ=2, depth=0.5 gives a z range of -0.5 to 2.5 before radius is
            // added.
            mz -= depth;
            Mz += depth;

            // radius offsets z just as positionX and positionY offset x and y; it is also the
            // third translation value setPreset passes to setRotationTranslation.
            float td = MathUtil.rayBoxHit( _xmin+positionX,_ymin+positionY, mz+radius, _xmax+positionX,_ymax+positionY, Mz+radius, ox,oy,oz,dx,dy,dz );

            // A hit is pulled back by r and clamped at zero, e.g. td=5, r=2 gives 3 and td=1, r=2
            // gives 0; a negative td is returned unchanged, so a miss stays negative.
            if( td >= 0.f )
            {
                td -= r;
                if( td < 0.f )
                    td = 0.f;
            }
            return td;
        }
        return -1.f;
    }

    // -------------------------------------------------------------------------
    final float sweepDistance( float ox, float oy, float oz, float dx, float dy, float dz )
    // -------------------------------------------------------------------------
    {
        // Same ray-box test as sweepDistanceWithRadius without depth or r; a BoxSet keeps its
        // nearest non-negative hit, and -1 means no hit, an empty set or another shape kind.
        ShapeTest shape = Collider.this.shape;
        if( shape instanceof BoxShape )
        {
            BoxShape bx = (BoxShape)shape;

            float _m1 = bx.scaleX;
            float _m3 = _m1 * matrix[0],
                  _m5 = _m1 * matrix[1],
                  _m6 = bx.skewX * matrix[0],
                  _m7 = bx.skewX * matrix[1];

            float _m8 = bx.scaleY;
            float _m10= _m8*matrix[4],
                  _m11= _m8*matrix[5],
                  _m12= bx.skewY * matrix[4],
                  _m13= bx.skewY * matrix[5];

            float _xmin, _xmax, _ymin, _ymax;
            _xmin = _m3+_m10;
            _ymin = _m5+_m11;
            _xmax = _m10+_m6;
            _ymax = _m11+_m7;
            if( _xmax < _xmin )
            {
                float _t = _xmax;
                _xmax = _xmin;
                _xmin = _t;
            }
            if( _ymax < _ymin )
            {
                float _t = _ymax;
                _ymax = _ymin;
                _ymin = _t;
            }

            if( _m6+_m12 < _xmin ) _xmin = _m6+_m12;
            else if( _m6+_m12 > _xmax ) _xmax = _m6+_m12;
            if( _m7+_m13 < _ymin ) _ymin = _m7+_m13;
            else if( _m7+_m13 > _ymax ) _ymax = _m7+_m13;

            if( _m3+_m12 < _xmin ) _xmin = _m3+_m12;
            else if( _m3+_m12 > _xmax ) _xmax = _m3+_m12;
            if( _m5+_m13 < _ymin ) _ymin = _m5+_m13;
            else if( _m5+_m13 > _ymax ) _ymax = _m5+_m13;

            return MathUtil.rayBoxHit( _xmin+positionX,_ymin+positionY, bx.minZ+radius, _xmax+positionX,_ymax+positionY, bx.maxZ+radius, ox,oy,oz,dx,dy,dz );
        }
        else if( shape instanceof BoxSet )
        {
            float md = -1.f;
            for( Box bx: ((BoxSet)shape).boxes )
            {
                float _m1 = bx.minX;
                float _m3 = _m1 * matrix[0],
                      _m5 = _m1 * matrix[1],
                      _m6 = bx.maxX * matrix[0],
                      _m7 = bx.maxX * matrix[1];

                float _m8 = bx.minY;
                float _m10= _m8*matrix[4],
                      _m11= _m8*matrix[5],
                      _m12= bx.maxY * matrix[4],
                      _m13= bx.maxY * matrix[5];

                float _xmin, _xmax, _ymin, _ymax;
                _xmin = _m3+_m10;
                _ymin = _m5+_m11;
                _xmax = _m10+_m6;
                _ymax = _m11+_m7;
                if( _xmax < _xmin )
                {
                    float _t = _xmax;
                    _xmax = _xmin;
                    _xmin = _t;
                }
                if( _ymax < _ymin )
                {
                    float _t = _ymax;
                    _ymax = _ymin;
                    _ymin = _t;
                }

                if( _m6+_m12 < _xmin ) _xmin = _m6+_m12;
                else if( _m6+_m12 > _xmax ) _xmax = _m6+_m12;
                if( _m7+_m13 < _ymin ) _ymin = _m7+_m13;
                else if( _m7+_m13 > _ymax ) _ymax = _m7+_m13;

                if( _m3+_m12 < _xmin ) _xmin = _m3+_m12;
                else if( _m3+_m12 > _xmax ) _xmax = _m3+_m12;
                if( _m5+_m13 < _ymin ) _ymin = _m5+_m13;
                else if( _m5+_m13 > _ymax ) _ymax = _m5+_m13;

                float t = MathUtil.rayBoxHit( _xmin+positionX,_ymin+positionY, bx.minZ+radius, _xmax+positionX,_ymax+positionY, bx.maxZ+radius, ox,oy,oz,dx,dy,dz );
                if( t >= 0.f && (t < md || md < 0.f) )
                    md = t;
            }
            return md;
        }
        return -1.f;
    }
    // -------------------------------------------------------------------------------------------
    final float segmentDistance( float ox, float oy, float oz, float dx, float dy, float dz, float _sx2, float _sy2, float hx )
    // -------------------------------------------------------------------------------------------
    {
        // signed distances of both segment ends to the collider's plane
        float vx = -matrix[4]*positionX-matrix[5]*positionY;
        // d2 and d1 equal matrix[4]*(x-positionX)+matrix[5]*(y-positionY) for (_sx2,_sy2) and for
        // the origin, a signed offset along the matrix's second column scaled by its length.
        // Example: column (0,1), positionY=5, origin y=3, end y=8 give d1=-2 and d2=3.
        float d2 = matrix[4]*_sx2+matrix[5]*_sy2 + vx;
        float d1 = matrix[4]*ox+matrix[5]*oy + vx;

        // Opposite signs mean the segment crosses the plane, and it counts as 0 only when the far
        // end lies more than hx past it; the example above returns 0 for hx=1 but goes on to
        // rayPlaneHit for hx=4.
        if( d2*d1 < 0.f && Math.abs(d2) > hx )
            return 0.f;

        return MathUtil.rayPlaneHit(matrix[4],matrix[5], 0.f,d1, dx,dy,dz);
    }

    // --------------------------
    void copyTo( Collider dest )
    // --------------------------
    {
        // Each reference is acquired by id from Game.instance, so dest holds its own references and
        // must release them later through dispose. Every source part needs a non-null region.
        try
        {
            // transform.index is read without a null check, so the source must hold a transform; a
            // load failure leaves dest.transform null, which dispose then skips.
            dest.transform = Game.instance.loadModel( transform.index );
        }
        catch( IOException e )
        {
            dest.transform = null;
            e.printStackTrace();
        }
        // dest gets a fresh parts array of partCount new Nodes; row and level are copied by value
        // and region is reacquired, so source and dest share no Node object.
        dest.partCount = partCount;
        dest.parts = new Node[partCount];
        for( int i = 0; i < partCount; i++ )
        {
            dest.parts[i] = new Node();
            Node n = dest.parts[i];
            Node src = parts[i];
            n.row = src.row;
            n.level = src.level;
            n.region = Game.instance.getTexture( src.region.index );
        }

        // With a null source shape, or when loading fails, dest.shape keeps whatever it held; the
        // pose fields and matrix are not copied by this method.
        if( shape != null )
        {
            try
            {
                dest.shape = Game.instance.loadAssetAt( shape.index );
            }
            catch( IOException e )
            {
                e.printStackTrace();
            }
        }
    }
    // --------------------
    void dispose()
    // --------------------
    {
        // This releases exactly what copyTo acquires: each part's region, and the transform and the
        // shape when present.
        for( int i = 0; i < partCount; i++ )
            Game.instance.releaseData( parts[i].region );

        // transform and shape may be null, for example after a failed load in copyTo, and are then
        // skipped; the loop above needs partCount non-null entries in parts.
        if( transform != null )
            Game.instance.releaseAnimated( transform );

        if( shape != null )
            Game.instance.releaseCooldown(shape);
    }
    // ----------------------------------------
    boolean isEnabled( int condition )
    // ----------------------------------------
    {
        // Returns true for every condition.
        return true;
    }
    // --------------------------------------------------------
    final float distanceToLine( float ox, float oy, float oz, float dx, float dy, float dz, float hx )
    // --------------------------------------------------------
    {
        // signed distance of the origin to the collider's plane
        float vx = -matrix[4]*positionX-matrix[5]*positionY;
        // d is the origin's signed offset along the matrix's second column, computed as in
        // segmentDistance; within hx on either side, the origin counts as touching and the method
        // returns 0.
        float d = matrix[4]*ox+matrix[5]*oy + vx;

        if( Math.abs(d) <= hx )
            return 0.f;

        // Otherwise d moves toward zero by hx times the column's squared length, measuring to the
        // near face of the hx-thick band; with a unit column, d=5, hx=1 becomes 4 and d=-3 becomes
        // -2.
        d = d < 0.f ? d + (matrix[4]*matrix[4]+matrix[5]*matrix[5])*hx : d - (matrix[4]*matrix[4]+matrix[5]*matrix[5])*hx;
        return MathUtil.rayPlaneHit(matrix[4],matrix[5], 0.f,d, dx,dy,dz);
    }
    // --------------------------------------------
    final float edgeDistance( float x, float y, int id )
    // --------------------------------------------
    {
        // For a point strictly inside the BoxShape's world xy bounds, id picks an edge: 0 is ymin,
        // 1 ymax, 2 xmin and 3 xmax. Other ids, points on or outside the bounds, and other shapes
        // give -1. With bounds x 0..4, y 0..2 and point (1,0.5), ids 0 to 3 give 0.5, 1.5, 1 and
        // 3.
        ShapeTest shape = Collider.this.shape;
        if( shape instanceof BoxShape )
        {
            BoxShape bx = (BoxShape)shape;

            float _m1 = bx.scaleX;
            float _m3 = _m1 * matrix[0],
                  _m5 = _m1 * matrix[1],
                  _m6 = bx.skewX * matrix[0],
                  _m7 = bx.skewX * matrix[1];

            float _m8 = bx.scaleY;
            float _m10= _m8*matrix[4],
                  _m11= _m8*matrix[5],
                  _m12= bx.skewY * matrix[4],
                  _m13= bx.skewY * matrix[5];

            float _xmin, _xmax, _ymin, _ymax;
            _xmin = _m3+_m10;
            _ymin = _m5+_m11;
            _xmax = _m10+_m6;
            _ymax = _m11+_m7;
            if( _xmax < _xmin )
            {
                float _t = _xmax;
                _xmax = _xmin;
                _xmin = _t;
            }
            if( _ymax < _ymin )
            {
                float _t = _ymax;
                _ymax = _ymin;
                _ymin = _t;
            }

            if( _m6+_m12 < _xmin ) _xmin = _m6+_m12;
            else if( _m6+_m12 > _xmax ) _xmax = _m6+_m12;
            if( _m7+_m13 < _ymin ) _ymin = _m7+_m13;
            else if( _m7+_m13 > _ymax ) _ymax = _m7+_m13;

            if( _m3+_m12 < _xmin ) _xmin = _m3+_m12;
            else if( _m3+_m12 > _xmax ) _xmax = _m3+_m12;
            if( _m5+_m13 < _ymin ) _ymin = _m5+_m13;
            else if( _m5+_m13 > _ymax ) _ymax = _m5+_m13;

            _xmin += positionX;
            _xmax += positionX;
            _ymin += positionY;
            _ymax += positionY;

            if( x > _xmin && x < _xmax && y > _ymin && y < _ymax )
            {
                switch( id )
                {
                case 0: return y-_ymin;
                case 1: return _ymax-y;
                case 2: return x-_xmin;
                case 3: return _xmax-x;
                }
            }
        }
        return -1.f;
    }

    // ----------------------
    boolean applyPreset( int id )
    // ----------------------
    {
        // Ids 1 to 4 overwrite the rotation with fixed values and keep the position. Ids 5 to 7
        // combine a fixed rotation q with the current one and also turn
        // (positionX,positionY,radius) about the point (1,1,0). Any other id changes nothing and
        // returns false, which setPreset uses to skip rebuilding matrix.
        switch( id )
        {
        case 1:
            offsetX = 0.f;
            offsetY = 0.f;
            cosAngle = 1.f;
            sinAngle = 0.f;
            return true;

        case 2:
            offsetX = 0.f;
            offsetY = 0.f;
            cosAngle = 0.f;
            sinAngle = 1.f;
            return true;

        case 3:
            offsetX = 0.f;
            offsetY = 0.f;
            // 0.70710677f is the float nearest to √2/2, so this four-component value and the ones
            // in cases 4 to 6 have unit length.
            cosAngle = 0.70710677f;
            sinAngle = 0.70710677f;
            return true;

        case 4:
            offsetX = 0.f;
            offsetY = 0.f;
            cosAngle = -0.70710677f;
            sinAngle = 0.70710677f;
            return true;

        case 5:
        {
            float q[] = { 0.f,0.f,0.70710677f,0.70710677f };
            // Example: position (2,1) becomes the offset (1,0,radius) before the rotation, and 1
            // is added back to x and y afterwards.
            float v[] = { positionX-1.f,positionY-1.f,radius };
            // Arguments are evaluated before the call, so writing the result into v, and below
            // into q, does not disturb the inputs.
            MathUtil.rotateVectorByQuat( v[0],v[1],v[2], q[0],q[1],q[2],q[3], v );
            positionX = v[0]+1.f;
            positionY = v[1]+1.f;
            radius    = v[2];

            // The four fields are passed in the order offsetX, offsetY, cosAngle, sinAngle and
            // read back from q in that same order, so they act as one four-component rotation.
            MathUtil.multiplyQuat( offsetX,offsetY,cosAngle,sinAngle, q[0],q[1],q[2],q[3], q );
            offsetX = q[0];
            offsetY = q[1];
            cosAngle = q[2];
            sinAngle = q[3];
            return true;
        }

        case 6:
        {
            float q[] = { 0.f,0.f,-0.70710677f,0.70710677f };
            float v[] = { positionX-1.f,positionY-1.f,radius };
            MathUtil.rotateVectorByQuat( v[0],v[1],v[2], q[0],q[1],q[2],q[3], v );
            positionX = v[0]+1.f;
            positionY = v[1]+1.f;
            radius    = v[2];

            MathUtil.multiplyQuat( offsetX,offsetY,cosAngle,sinAngle, q[0],q[1],q[2],q[3], q );
            offsetX = q[0];
            offsetY = q[1];
            cosAngle = q[2];
            sinAngle = q[3];
            return true;
        }

        case 7:
        {
            // Same steps as case 5 with a different fixed q; the results replace both the stored
            // rotation and the position.
            float q[] = { 0.f,0.f,1.f,0.f };
            float v[] = { positionX-1.f,positionY-1.f,radius };
            MathUtil.rotateVectorByQuat( v[0],v[1],v[2], q[0],q[1],q[2],q[3], v );
            positionX = v[0]+1.f;
            positionY = v[1]+1.f;
            radius    = v[2];

            MathUtil.multiplyQuat( offsetX,offsetY,cosAngle,sinAngle, q[0],q[1],q[2],q[3], q );
            offsetX = q[0];
            offsetY = q[1];
            cosAngle = q[2];
            sinAngle = q[3];
            return true;
        }

        }
        // Unknown ids, including 0 and negatives, leave every field untouched.
        return false;
    }
    // ------------------------
    void setPreset( int id ) // transform by predef
    // ------------------------
    {
        // matrix is rebuilt from the rotation and from positionX, positionY and radius only when a
        // preset matched; the box queries read matrix, so they see the new pose after this call.
        if( applyPreset(id) )
            // construct new matrix mat4
            MathUtil.setRotationTranslation( offsetX,offsetY,cosAngle,sinAngle, positionX,positionY,radius, matrix );
    }

    // fields
    ShapeTest shape= null;
    /**
     * offsetX, offsetY, cosAngle and sinAngle are passed together as one four-component rotation
     * to multiplyQuat and setRotationTranslation; presets 1 to 4 set them to fixed values.
     */
    float
        offsetX,  // rotation only
        offsetY;
    float cosAngle,
    sinAngle;


    // static resources
    Node[] parts;
    /**
     * partCount is how many entries of parts copyTo and dispose walk, so it must not exceed
     * parts.length.
     */
    int partCount;

    /**
     * transform is loaded and released by index through Game.instance and is null after a failed
     * load in copyTo.
     */
    Animated transform;
    // runtime cache
    float[] matrix = new float[16];
}
