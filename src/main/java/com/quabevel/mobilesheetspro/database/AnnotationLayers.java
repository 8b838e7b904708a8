/*
 * Keeps annotations grouped by layer as a list of lists indexed by layer number. addAnnotation
 * grows the outer list on demand and caches the layer it last wrote to, and clear resets that
 * cache along with the lists. Iteration runs through AnnotationIterator over the same lists, layer
 * by layer.
 */
package com.quabevel.mobilesheetspro.database;

import com.quabevel.mobilesheetspro.ui.annotations.Annotation;

import java.util.ArrayList;
import java.util.Iterator;

public class AnnotationLayers implements Iterable<Annotation> {

    ArrayList<ArrayList<Annotation>> layers = new ArrayList<>();
    int currentLayerIndex = -1;
    ArrayList<Annotation> currentLayer = null;

    public AnnotationIterator annotationIterator()
    {
        return new AnnotationIterator(layers);
    }

    public ArrayList<ArrayList<Annotation>> getLayers()
    {
        return layers;
    }

    public boolean hasAnnotations() {
        for(ArrayList<Annotation> tmp : layers)
        {
            if(tmp.size() > 0)
            {
                return true;
            }
        }

        return false;
    }

    public void clear() {
        layers.clear();
        // Resetting the cache matters, because otherwise the shortcut in addAnnotation would keep
        // adding to a layer list that is no longer in layers.
        currentLayerIndex = -1;
        currentLayer = null;
    }

    public boolean hasStrokeAnnotation()
    {
        for(ArrayList<Annotation> layer : layers)
        {
            for(Annotation annotation : layer)
            {
                if(annotation.getType() == 2)
                {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public Iterator<Annotation> iterator() {
        return annotationIterator();
    }

    public int size() {
        // Counts layers, including empty ones, not annotations.
        return layers.size();
    }

    public void addAnnotation(int layerIndex, Annotation newAnnotation) {
        // shortcut, if same layer was last added
        if(currentLayerIndex == layerIndex)
        {
            currentLayer.add(newAnnotation);
        }
        else
        {
            // Pads with empty layers up to the index: adding to layer 2 of an empty set creates
            // layers 0, 1 and 2 and puts the annotation in layer 2.
            while (layerIndex >= layers.size()) {
                layers.add(new ArrayList<Annotation>());
            }

            currentLayerIndex = layerIndex;
            currentLayer = layers.get(currentLayerIndex);
            currentLayer.add(newAnnotation);
        }
    }

    public ArrayList<Annotation> getLayer(int i) {
        if (i >= layers.size()) {
            return null;
        }
        else {
            return layers.get(i);
        }
    }

    @Override
    public AnnotationLayers clone() {
        AnnotationLayers out = new AnnotationLayers();
        for( int i = 0; i < layers.size(); i++)
        {
            // Each layer list is copied, but the annotations in it are shared, and the copy starts
            // with no cached layer.
            out.layers.add((ArrayList<Annotation>) layers.get(i).clone());
        }

        return out;
    }
}
