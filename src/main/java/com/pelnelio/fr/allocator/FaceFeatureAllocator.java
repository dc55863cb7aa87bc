/*
 * Adapts FaceResourceManager to IResourceAllocator, so a DoubleFaceQueue can allocate and free
 * face features through the service without calling it directly.
 */
package com.pelnelio.fr.allocator;

import com.pelnelio.fr.FaceFeatureRef;
import com.pelnelio.fr.FaceResourceManager;

/**
 * Face features from the resource service.
 */
public class FaceFeatureAllocator implements IResourceAllocator<FaceFeatureRef> {
    private final FaceResourceManager mResource;

    public FaceFeatureAllocator(FaceResourceManager resource) {
        mResource = resource;
    }

    @Override
    public FaceFeatureRef allocate() {
        return mResource.allocateFaceFeature();
    }

    @Override
    public void release(FaceFeatureRef resource) {
        mResource.releaseFaceFeature(resource);
    }
}
