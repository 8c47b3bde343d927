/*
 * Given the real mapper, returns the mapper to use in its place.
 */
package com.melterio.pluginsInterfaces;

import com.melterio.basic.Mapper;

public interface MapperReplacer {
    Mapper getReplaceMapper(Mapper realMapper);
}
