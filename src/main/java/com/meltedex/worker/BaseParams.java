package com.meltedex.worker;

class BaseParams {
	String paramS, paramA, paramB,paramC, paramC2, paramD, paramE,paramF, paramG, paramH;
}
