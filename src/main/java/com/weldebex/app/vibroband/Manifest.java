package com.weldebex.app.vibroband;

public final class Manifest {
	
	
	public static final class permission {

        /**
         * The permission that grants access to the C2DM service.
         */
        public static final String C2D_MESSAGE = "com.weldebex.app.vibroband.permission.C2D_MESSAGE";
        
    }
}
