package com.brilaro.datasource.androidresource;

public final class R {
};
