/*
 * Static helpers for dense matrices stored as arrays of double rows. They build a 2D rotation
 * matrix, multiply, print, and pack or unpack an (x, y) point as a one-row matrix, so a 1x2 point
 * can be multiplied by the 2x2 rotation.
 */
package com.welvavex.mobile.math;

import java.io.PrintStream;

//Static helper class for dealing with matricies

public class Matrix {
	/**
	 * Entries are [[cos, -sin], [sin, cos]] of the angle converted to radians. With a row point on
	 * the left, 90 degrees maps (1, 0) to (0, -1).
	 */
	public static double[][] build2DRotationMatrix(double degrees) {
		double[][] rot = new double[2][2];
		rot[0][0] = Math.cos(Math.toRadians(degrees));
		rot[0][1] = -Math.sin(Math.toRadians(degrees));
		rot[1][0] = Math.sin(Math.toRadians(degrees));
		rot[1][1] = Math.cos(Math.toRadians(degrees));
		return rot;
	}
	
	public static double[][] multiply(double[][] matrixA, double[][] matrixB) {		
		//make sure we have a valid matrix multiplication
		if(matrixA[0].length != matrixB.length) {			
			throw new IllegalArgumentException("Width of A must equal hieght of B");
		}
		
		//generate our output
		double[][] output = new double[matrixA.length][matrixB[0].length];				
		
		// Multiply
		for(int cRow=0;cRow<output.length;cRow++)
			for(int cCol=0;cCol<output[cRow].length;cCol++) {
				output[cRow][cCol]=0;
				for(int i=0;i<matrixB.length;i++)
					output[cRow][cCol]+=matrixA[cRow][i]*matrixB[i][cCol];
			}
		return output;
	}
	
	public static void printMatrix(PrintStream out, double[][] matrix) {
		for(int i=0;i<matrix.length;i++) {
			for(int j=0;j<matrix[i].length;j++) {
				out.print(" | " + matrix[i][j]);
				// The closing bar and newline follow the last entry of each row, so an empty row
				// prints nothing.
				if(j+1 == matrix[i].length)
					out.println(" |");								
			}
		}
	}
	
	public static double[][] coordinateToMatrix(double x, double y) {
		return new double[][] { {x,y } };
	}
	
	public static double getX(double[][] mat) {
		return mat[0][0];
	}
	
	public static double getY(double[][] mat) {
		return mat[0][1];
	}
}
