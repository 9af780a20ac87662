package com.bravelin.util;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSSelector;

import er.extensions.eof.ERXSortOrdering;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.lang.ObjectUtils;
import org.apache.log4j.Logger;

/**
 * Utilities related to collections.
 */
public class CollectionUtils {

    private static Logger _logger = LoggerUtils.getLogger( CollectionUtils.class );

    public static class EoEqualsEoPredicate<T extends EOEnterpriseObject> implements Predicate<T> {
        private EOEnterpriseObject _eo;
        public EoEqualsEoPredicate( T eo ) {
            _eo = eo;
        }
        public boolean apply( T anEo ) {
            return MDSUtils.eoEqualsEo( _eo, anEo );
        }
    }

    public static class ToStringTransformer<InputType> implements Transformer<InputType, String> {
        @Override
        public String transform( InputType input ) {
            return ObjectUtils.toString( input );
        }

        public static <InputType> Transformer<InputType, String> instance() {
            return (Transformer<InputType, String>)new ToStringTransformer<InputType>();
        }
    }

    /**
     * Returns true if the provided collection is null or empty, otherwise false.
     *
     * @param collection The collection to test.
     * @return True if the provided collection is null or empty, otherwise false.
     */
    public static boolean isEmptyOrNullCollection( Collection<?> collection ) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Removes from collection all items that, when applied to predicate, result in true returns.
     *
     * @param collection The collection to remove items from.
     * @param predicate The predicate function to apply to each item in collection.
     *
     * @return     true if the collection was modified. (False will be returned if collection is null or no items in collection
     *             are removed.)
     */
    public static <T> boolean remove( Collection<T> collection, Predicate<T> predicate ) {
        boolean itemWasRemoved = false;
        if( collection != null && predicate != null ) {
            Iterator<T> iterator = collection.iterator();
            while( iterator.hasNext() ) {
                T item = iterator.next();
                if( predicate.apply( item ) ) {
                    iterator.remove();
                    itemWasRemoved = true;
                }
            }
        }
        return itemWasRemoved;
    }

    /**
     * Returns true if collection contains an EO that is also = to eo.
     *
     * @param collection The collection to check.
     * @param eo The eo to check for.
     *
     * @return  true if collection contains an EO that is also = to eo
     */
    public static <CollectionType extends EOEnterpriseObject, EoType extends CollectionType>
    boolean eoCollectionContainsEo( Collection<CollectionType> collection, EoType eo ) {
        return collection != null && Iterables.any( collection, new EoEqualsEoPredicate<CollectionType>( eo ) );
    }

    public static <InputType> String toDelimitedString( Collection<InputType> parts, CharSequence delimiter ) {
        return toDelimitedString( parts, delimiter, null );
    }

    public static <InputType> String toDelimitedString( Collection<InputType> parts,
                                                        CharSequence delimiter,
                                                        Transformer<InputType, String> transformer ) {
        StringBuilder sb = new StringBuilder();
        appendDelimitedStringToAppendable( parts, delimiter, transformer, sb );
        return sb.toString();
    }

    public static <A extends Appendable, InputType> void appendDelimitedStringToAppendable(
            Collection<InputType> parts,
            CharSequence delimiter,
            Transformer<InputType, String> transformer,
            A appendable ) {
        if( transformer == null ) {
            transformer = ToStringTransformer.instance();
        }

        Iterator<InputType> iterator = parts.iterator();
        if( iterator.hasNext() ) {
            try {
                appendable.append( transformer.transform( iterator.next() ) );
                while( iterator.hasNext() ) {
                    appendable.append( delimiter );
                    appendable.append( transformer.transform( iterator.next() ) );
                }
            } catch( IOException impossible ) {
                throw new RuntimeException( "Error while attempting to create delimited string", impossible );
            }
        }
    }

    public static <T> NSArray<T> sortedArrayByKeyPath( NSArray<T> array, String keyPath ) {
        if( array == null ) {
            return array;   // Sorted version of array is null
        }
        NSMutableArray<T> arrayClone = array.mutableClone();
        sortArrayByKeyPath( arrayClone, keyPath, null );
        return arrayClone;
    }

    public static <T> void sortArrayByKeyPath( NSArray<T> array, String keyPath ) {
        sortArrayByKeyPath( array, keyPath, null );
    }

    public static <T> void sortArrayByKeyPath( NSArray<T> array, String keyPath, NSSelector selector ) {
        if( array != null ) {
            if( ! (array instanceof NSMutableArray) ) {
                throw new IllegalArgumentException( "Can only sort an instance of NSMutableArray" );
            }
            if( selector == null ) {
                selector = EOSortOrdering.CompareCaseInsensitiveAscending;
            }
            NSArray<EOSortOrdering> sortOrderings = new NSArray<EOSortOrdering>( ERXSortOrdering.sortOrderingWithKey( keyPath, selector ) );
            ERXSortOrdering.sortArrayUsingKeyOrderArray( (NSMutableArray)array, sortOrderings );
        }
    }

}
