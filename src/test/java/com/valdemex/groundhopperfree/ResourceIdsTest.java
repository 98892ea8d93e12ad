package com.valdemex.groundhopperfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The ghlib package compiles the values of its hand-written R in as constants, so each resource
 * that both R classes name must have the same id.
 */
public class ResourceIdsTest {

	@Test
	public void everySharedResourceHasTheSameId() throws Exception {
		int shared = 0;
		for (Class<?> fixedType : com.valdemex.ghlib.R.class.getDeclaredClasses()) {
			Class<?> generatedType;
			try {
				generatedType = Class.forName("com.valdemex.groundhopperfree.R$" + fixedType.getSimpleName());
			} catch (ClassNotFoundException e) {
				continue;
			}
			for (Field fixed : fixedType.getFields()) {
				if (fixed.getType() != int.class)
					continue;
				Field generated;
				try {
					generated = generatedType.getField(fixed.getName());
				} catch (NoSuchFieldException e) {
					continue;
				}
				assertEquals(fixedType.getSimpleName() + "." + fixed.getName(), fixed.getInt(null), generated.getInt(null));
				shared++;
			}
		}
		assertTrue(shared > 500);
	}
}
