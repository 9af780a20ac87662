package com.bravelin.util.importer;

import com.brimemex.eocontrol.EOEnterpriseObject;

//This class defines the interface of a parsing object used by the importer
public interface ObjectParser<T> {
    public T parse(String data) throws ImporterException;
    public String format(T object, EOEnterpriseObject rootObject) throws ExporterException;
}
